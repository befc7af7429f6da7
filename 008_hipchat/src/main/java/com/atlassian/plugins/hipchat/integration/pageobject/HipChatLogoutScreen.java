/*
 * Page object for the sign-out page. logout() clicks the sign-out control if the current page has
 * one, and logs an error if it does not. In both cases it then sends the browser to the group base
 * URL, so later steps start from a known page.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import com.atlassian.pageobjects.Page;
import com.atlassian.plugins.hipchat.integration.HipChatTestProperties;
import com.google.inject.Inject;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HipChatLogoutScreen implements Page {
    private static final Logger log = LoggerFactory.getLogger(HipChatLogoutScreen.class);

    public static final String ABSOLUTE_URL = HipChatTestProperties.HIPCHAT_GROUP_BASE_URL + "sign_out";

    @Inject
    private WebDriver driver;

    @Override
    public String getUrl() {
        return ABSOLUTE_URL;
    }
    
    public void logout() {
        // findElements returns an empty list when nothing matches, whereas findElement would
        // throw. This lets a missing button be logged instead of failing the call.
        List<WebElement> signoutButton = driver.findElements(By.id("signout"));
        if (signoutButton.size() > 0)
            signoutButton.get(0).click();
        else
            log.error("No signout button on " + ABSOLUTE_URL);
        
        driver.get(HipChatTestProperties.HIPCHAT_GROUP_BASE_URL);
    }
}
