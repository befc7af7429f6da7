/*
 * Page object for the HipChat email step of sign-in, built like the password screen: a default or
 * supplied URL, a @WaitUntil hook that waits for the email field and sign-in button, and a login
 * method that types, confirms the field's value and submits.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.plugins.hipchat.integration.HipChatTestProperties;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HipChatEnterUsernameScreen extends ElementReadyAwareHipChatAbstractPage {
    private static final Logger logger = LoggerFactory.getLogger(HipChatEnterUsernameScreen.class);

    public static final String ABSOLUTE_URL = HipChatTestProperties.HIPCHAT_BASE_URL + "sign_in";
    private static final String USERNAME_TEXT_FIELD_ID = "email";
    private static final String ELEMENT_ID_BUTTON_SIGNIN = "signin";

    @FindBy (id = USERNAME_TEXT_FIELD_ID)
    private WebElement username;
    
    @FindBy (id = ELEMENT_ID_BUTTON_SIGNIN)
    private WebElement button;
    
    /**
     * Null selects ABSOLUTE_URL in getUrl.
     */
    private String overrideUrl = null;

    public HipChatEnterUsernameScreen(String overrideUrl) {
        this.overrideUrl = overrideUrl;
    }

    public HipChatEnterUsernameScreen() {
    }

    public void login(String username) {
        logger.info("Entering HipChat username. URL = " + getUrl());
        // Rejects a null, empty or whitespace-only username before touching the page.
        Preconditions.checkArgument(username != null && username.trim().length() > 0);
        waitForElementToBeEnabled(By.id(USERNAME_TEXT_FIELD_ID));
        this.username.sendKeys(username);
        // Waiting until the value attribute equals the input confirms the keystrokes reached the
        // field before the button is clicked.
        waitUntilAttributeEquals(By.id(USERNAME_TEXT_FIELD_ID), "value", username);
        waitForElementToBeEnabled(By.id(ELEMENT_ID_BUTTON_SIGNIN));
        button.click();
    }

    /**
     * Unlike login, types and clicks at once with no argument check and no waits for enabled state
     * or field value, then binds the OAuth2 screen with the caller's binder.
     */
    public Oauth2AuthoriseScreen loginForOauth2(String username, PageBinder pageBinder) {
        this.username.sendKeys(username);
        button.click();
        return pageBinder.bind(Oauth2AuthoriseScreen.class);
    }

    @Override
    public String getUrl() {
        return overrideUrl != null ? overrideUrl : ABSOLUTE_URL;
    }

    @Override
    public Iterable<By> getElementsToWaitFor()
    {
        // The same two ids are later used by login's enabled-state waits.
        return ImmutableList.of(By.id(USERNAME_TEXT_FIELD_ID), By.id(ELEMENT_ID_BUTTON_SIGNIN));
    }
}
