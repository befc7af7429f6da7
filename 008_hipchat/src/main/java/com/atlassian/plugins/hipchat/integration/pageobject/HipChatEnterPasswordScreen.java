/*
 * Page object for the HipChat password step of sign-in, at the default URL under the configured
 * base address or at a URL the caller supplies. The @WaitUntil hook waits for the password field
 * and sign-in button to exist; login then waits for the field to be enabled, types the password,
 * waits until the field's value matches, and clicks sign-in only once the button is enabled.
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

public class HipChatEnterPasswordScreen extends ElementReadyAwareHipChatAbstractPage {
    private static final Logger logger = LoggerFactory.getLogger(HipChatEnterPasswordScreen.class);

    public static final String ABSOLUTE_URL = HipChatTestProperties.HIPCHAT_BASE_URL + "login_password";

    private static final String ELEMENT_ID_PASSWORD = "password";
    private static final String ELEMENT_ID_BUTTON_SIGNIN = "signin";

    @FindBy (id = ELEMENT_ID_PASSWORD)
    private WebElement password;
    
    @FindBy (id = ELEMENT_ID_BUTTON_SIGNIN)
    private WebElement button;

    /**
     * Null selects ABSOLUTE_URL in getUrl.
     */
    private String overrideUrl = null;

    public HipChatEnterPasswordScreen(String overrideUrl) {
        this.overrideUrl = overrideUrl;
    }

    public HipChatEnterPasswordScreen() {
    }

    public void login(String password) {
        logger.info("Entering HipChat password. URL = " + getUrl());
        // Rejects a null, empty or whitespace-only password before touching the page.
        Preconditions.checkArgument(password != null && password.trim().length() > 0);
        waitForElementToBeEnabled(By.id(ELEMENT_ID_PASSWORD));
        this.password.sendKeys(password);
        // Waiting for the field's value to equal the typed text confirms the keystrokes reached
        // the field before the button is clicked.
        waitUntilAttributeEquals(By.id(ELEMENT_ID_PASSWORD), "value", password);
        waitForElementToBeEnabled(By.id(ELEMENT_ID_BUTTON_SIGNIN));
        button.click();
    }

    /**
     * Performs the full login with its waits, then binds the OAuth2 authorisation screen using the
     * caller's binder rather than the injected one.
     */
    public Oauth2AuthoriseScreen loginForOauth2(String password, PageBinder pageBinder) {
        login(password);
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
        return ImmutableList.of(By.id(ELEMENT_ID_PASSWORD), By.id(ELEMENT_ID_BUTTON_SIGNIN));
    }
}
