/*
 * Page object for the HipChat add-on administration list, at an absolute URL built from the
 * configured HipChat base address. deleteAddonWithName finds the add-on's row by name, opens its
 * action menu, clicks the menu's uninstall link, accepts the browser confirmation and waits for
 * the progress message to hide, then returns a newly bound page. Each lookup step is skipped
 * without error when nothing matches, so deleting an add-on that is not listed still returns a
 * page.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.plugins.hipchat.integration.HipChatTestProperties;
import com.google.common.base.Predicate;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import junit.framework.Assert;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HipChatAddonAdminPage implements Page {

    private static final Logger logger = LoggerFactory.getLogger(HipChatAddonAdminPage.class);

    public static final String ABSOLUTE_URL = HipChatTestProperties.HIPCHAT_BASE_URL + "admin/addons";

    @Inject
    private WebDriver webDriver;

    @Inject
    private PageBinder binder;

    @ElementBy(cssSelector = "div.addons")
    private PageElement manageAddonForm;

    @ElementBy(tagName = "body")
    private PageElement body;

    @Override
    public String getUrl() {
        return ABSOLUTE_URL;
    }

    public HipChatAddonAdminPage deleteAddonWithName(final String name) {
        logger.info("Deleting addon with name '{}'...", name);

        // Find and click on the 'drop down'button
        final List<PageElement> maybeButton = manageAddonForm.findAll(By.xpath("//div[@class='name' and contains(., '" + name + "')]/../a[@class='action']"));
        if (maybeButton.size() > 0) {
            Assert.assertEquals("should only have matched 1 menu button", 1, maybeButton.size());

            final PageElement menuButton = maybeButton.get(0);
            // The button's aria-owns attribute holds the id of the menu it opens, which is then
            // looked up after the click.
            final String addonId = menuButton.getAttribute("aria-owns");

            menuButton.click();

            // Searched from body rather than within the add-on list.
            final List<PageElement> maybeMenu = body.findAll(By.id(addonId));

            if (maybeMenu.size() > 0) {
                Assert.assertEquals("should only have matched 1 menu", 1, maybeMenu.size());

                final List<PageElement> uninstall = maybeMenu.get(0).findAll(By.cssSelector("li form a"));
                if (uninstall.size() > 0) {
                    Assert.assertEquals("should only have matched 1 uninstall link", 1, uninstall.size());

                    uninstall.get(0).click();

                    // Clicking uninstall raises a browser confirm dialog, which must be accepted
                    // before the page can go on.
                    final Alert alert = webDriver.switchTo().alert();

                    alert.accept();
                    waitUntilPageIsReady();
                }
            }

        }

        // Binding again yields fresh element references for the updated page, whether or not
        // anything was deleted.
        return binder.bind(HipChatAddonAdminPage.class);
    }

    /**
     * Finishes once the wait message is hidden; WebDriverWait ignores NoSuchElementException by
     * default, so an absent message element keeps it polling until the timeout.
     */
    private void waitUntilPageIsReady() {
        newWebDriverWait().until(new Predicate<WebDriver>() {
            @Override
            public boolean apply(@Nullable WebDriver input) {
                return input != null && !input.findElement(By.cssSelector(".wait .wait-message")).isDisplayed();
            }
        });
    }

    /**
     * Converts the millisecond timeout to whole seconds by truncation: 30500 ms gives a 30 s wait,
     * and anything under 1000 ms gives 0.
     */
    protected WebDriverWait newWebDriverWait() {
        return new WebDriverWait(webDriver, TimeUnit.MILLISECONDS.toSeconds(HipChatTestProperties.WEB_DRIVER_TIMEOUT));
    }
}
