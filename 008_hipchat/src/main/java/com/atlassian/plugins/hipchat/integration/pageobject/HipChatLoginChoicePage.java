/*
 * Page object for a login-method choice page whose only action clicks the password login button
 * when it is present and shown.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import java.util.Collections;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

public class HipChatLoginChoicePage extends ElementReadyAwareHipChatAbstractPage {
    private static final String LOGIN_WITH_HIPCHAT_BUTTON_ID = "login_with_password";
    private static final String LOGIN_WITH_OKTA_BUTTON_ID = "login_with_saml";

    @FindBy(id = LOGIN_WITH_HIPCHAT_BUTTON_ID)
    private WebElement loginWithHipChatButton;

    @FindBy(id = LOGIN_WITH_OKTA_BUTTON_ID)
    private WebElement loginWithOktaButton;

    @Override
    protected Iterable<By> getElementsToWaitFor() {
        // No elements are named, so the readiness check waits on nothing specific for this page.
        return Collections.emptyList();
    }

    public String getUrl() {
        return "/login_select_auth";
    }

    public void chooseHipChatLogin() {
        try {
            // Clicks only a displayed button; a missing one throws NoSuchElementException, which
            // is caught, so the call then does nothing.
            if (loginWithHipChatButton.isDisplayed()) {
                loginWithHipChatButton.click();
            }
        } catch (NoSuchElementException e) {
            // fail silently
        }
    }
}
