/*
 * Page object for the notification server admin list. It counts the server rows, wraps each one in
 * a NotificationServer, opens the add-server dialog and switches notifications on or off. Row
 * lookups share one locator scoped to the server list element.
 */
package com.atlassian.plugins.notifications.page;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.openqa.selenium.By;

public class ServersPage extends AbstractJiraPage {

    public static final String URI = "/plugins/servlet/notificationservers";
    /**
     * Shared by getServerCount and getServers so both see the same set of rows.
     */
    private static final By SERVER_LOCATOR = By.className("notification-server");

    @Inject
    private PageElementFinder elementFinder;

    @ElementBy(id = "notification-server-list")
    private PageElement serverList;

    @ElementBy(id = "add_server")
    private PageElement addServerButton;

    @ElementBy(className = "notifications-toggle")
    private PageElement toggleNotificationsButton;

    @Override
    public TimedCondition isAt() {
        return serverList.timed().isPresent();
    }

    public int getServerCount() {
        return serverList.findAll(SERVER_LOCATOR).size();
    }

    /**
     * Each row element becomes a NotificationServer that shares this page's binder and driver.
     * Copying into an ArrayList fixes the result at call time, rather than handing back a lazy
     * transform view.
     */
    public List<NotificationServer> getServers() {
        List<PageElement> all = serverList.findAll(SERVER_LOCATOR);

        return Lists.newArrayList(Iterables.transform(all, new Function<PageElement, NotificationServer>() {
            @Override
            public NotificationServer apply(@Nullable PageElement input) {
                return new NotificationServer(input, pageBinder, driver);
            }
        }));
    }

    /**
     * The dialog is bound only after the click, so it has to open on this page.
     */
    public AddServerDialog addServer() {
        addServerButton.click();
        return pageBinder.bind(AddServerDialog.class);
    }

    @Override
    public String getUrl() {
        return URI;
    }

    /**
     * The button's data-current attribute holds the present state; parseBoolean reads anything
     * other than "true", including a missing attribute, as false. Nothing happens when the state
     * already matches. Disabling brings up a browser confirm alert, accepted between two fixed
     * half-second pauses; enabling does not. An interrupt during a pause is rethrown unchecked.
     */
    public void toggleNotifications(boolean enabled) {
        boolean currentStatus = Boolean.parseBoolean(toggleNotificationsButton.getAttribute("data-current"));
        if (currentStatus != enabled) {
            toggleNotificationsButton.click(); // show confirm dialog
            if (!enabled) {
                try {
                    Thread.sleep(500L);
                    driver.switchTo().alert().accept();
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
