/*
 * Page object for the notification preferences tab of the user profile, where per-server
 * checkboxes and server mapping text fields are read and changed. Each checkbox is found by the
 * name role + "_" + serverId, and the setters return the page so calls can be chained. Mapping
 * edits take effect only after saveMappings submits the form and a success message appears. An
 * optional help tip is dismissed when the page is bound.
 */
package com.atlassian.plugins.notifications.page;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.binder.Init;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.junit.Assert;
import org.openqa.selenium.By;

public class PersonalNotificationSettingsPage extends AbstractJiraPage {

    /**
     * Relative location returned by getUrl; the query string picks the notification preferences
     * tab of the profile page.
     */
    public static final String URI = "/secure/ViewProfile.jspa?selectedTab=com.atlassian.plugin.notifications.jira-notifications-module:notification-preferences-panel";

    @Inject
    private PageElementFinder elementFinder;

    @ElementBy (id = "user-prefs-form")
    private PageElement userPrefsForm;

    @ElementBy (id = "mapping-submit")
    private PageElement mappingSubmit;
    
    @ElementBy(className = "success-msg")
    private PageElement successContainer;

    private boolean skipHelpTip;

    public PersonalNotificationSettingsPage() {
        this(false);
    }
    
    public PersonalNotificationSettingsPage(boolean skipHelpTip) {
        this.skipHelpTip = skipHelpTip;
    }

    /**
     * Runs when the page is bound, after elementFinder has been injected. The close button is
     * looked up with the dialog-load timeout and clicked only if it is both present and visible,
     * so a page without a help tip binds normally.
     */
    @Init
    public void skipHelpTip() {
        if (skipHelpTip) {
            PageElement helpTipCloseButton = elementFinder.find(By.cssSelector("button.helptip-close"), TimeoutType.DIALOG_LOAD);
            if (helpTipCloseButton.isPresent() && helpTipCloseButton.isVisible()) {
                helpTipCloseButton.click();
            }
        }
    }

    @Override
    public TimedCondition isAt() {
        return userPrefsForm.timed().isPresent();
    }

    @Override
    public String getUrl() {
        return URI;
    }

    /**
     * Same lookup as getPreference(serverId, "ownNotifications"); server 3 reads the checkbox
     * named "ownNotifications_3".
     */
    public boolean isOwnNotificationEnabled(int serverId) {

        PageElement checkbox = elementFinder.find(By.name("ownNotifications" + "_" + serverId));
        return checkbox.isSelected();
    }

    public PersonalNotificationSettingsPage setOwnNotificationPreference(int serverId, boolean enabled) {
        return setPreference(serverId, "ownNotifications", enabled);
    }

    public boolean getPreference(int serverId, String role) {
        PageElement checkbox = elementFinder.find(By.name(role + "_" + serverId));
        return checkbox.isSelected();
    }
    
    /**
     * Clicks only when the current state differs from the requested one, then polls until the
     * checkbox shows the new state. For example, enabled=true on an unchecked box clicks once and
     * waits for it to be selected; a box already in the requested state is left alone.
     */
    public PersonalNotificationSettingsPage setPreference(int serverId, String role, boolean enabled) {
        PageElement checkbox = elementFinder.find(By.name(role + "_" + serverId));
        boolean selected = checkbox.isSelected();
        if (enabled && !selected) {
            checkbox.click();
            Poller.waitUntilTrue(checkbox.timed().isSelected());
        } else if (!enabled && selected) {
            checkbox.click();
            Poller.waitUntilFalse(checkbox.timed().isSelected());
        }

        return this;
    }

    /**
     * Fails the test at once when no input with id "server-mapping-<serverId>" exists. Clearing
     * before typing makes the new text replace the old value instead of being appended to it.
     */
    public PersonalNotificationSettingsPage setServerMapping(int serverId, String mapping) {
        PageElement mappingInput = elementFinder.find(By.id("server-mapping-" + serverId));

        if (! mappingInput.isPresent()) {
            Assert.fail("Could not find server mapping for server id '" + serverId + "'");
        }
        mappingInput.clear().type(mapping);

        return this;
    }

    /**
     * Blocks until a visible ".success" element shows inside the success container, so a save that
     * never reports success fails on the poll timeout.
     */
    public PersonalNotificationSettingsPage saveMappings() {
        mappingSubmit.click();
        Poller.waitUntilTrue(successContainer.find(By.className("success")).timed().isVisible());
        return this;
    }

    /**
     * Keys come from each ".server-mapping" element's name attribute parsed as an int, so a
     * non-numeric name throws NumberFormatException; if two elements share a name, the later value
     * wins.
     */
    public Map<Integer, String> getMappings() {
        Map<Integer, String> ret = Maps.newHashMap();

        List<PageElement> mappings = elementFinder.findAll(By.className("server-mapping"));

        for (PageElement mapping : mappings) {
            ret.put(Integer.parseInt(mapping.getAttribute("name")), mapping.getValue());
        }

        return ret;

    }

}
