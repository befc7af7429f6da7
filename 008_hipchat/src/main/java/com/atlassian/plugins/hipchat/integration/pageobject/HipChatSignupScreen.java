/*
 * Page object for the sign-up form, with each field located by a fixed element id. The same id
 * constants feed both the @FindBy annotations and the readiness list, so renaming one keeps the
 * two in step. gotoLoginScreen clicks the sign-in link and hands back a login screen bound through
 * the inherited bindPage.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import com.atlassian.plugins.hipchat.integration.HipChatTestProperties;
import com.google.common.collect.ImmutableList;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

public class HipChatSignupScreen extends ElementReadyAwareHipChatAbstractPage {
    public static final String HIPCHAT_SIGNUP_ABSOLUTE_URL = HipChatTestProperties.HIPCHAT_BASE_URL + "sign_up";
    private static final String ELEMENT_ID_NAME = "name";
    private static final String ELEMENT_ID_EMAIL = "email";
    private static final String ELEMENT_ID_PASSWORD = "password";
    private static final String ELEMENT_ID_SUBDOMAIN = "subdomain";
    private static final String ELEMENT_ID_LINK_SIGNIN = "sign_in";
    private static final String ELEMENT_ID_BUTTON_SIGN_UP = "sign_up";

    @FindBy(id = ELEMENT_ID_NAME)
    private WebElement name;
    @FindBy(id = ELEMENT_ID_EMAIL)
    private WebElement email;
    @FindBy(id = ELEMENT_ID_PASSWORD)
    private WebElement password;
    @FindBy(id = ELEMENT_ID_SUBDOMAIN)
    private WebElement subdomain;
    @FindBy(id = ELEMENT_ID_LINK_SIGNIN)
    private WebElement signInLink;
    @FindBy(id = ELEMENT_ID_BUTTON_SIGN_UP)
    private WebElement button;

    /**
     * The link is clicked before binding, so the login screen is bound to the page the click leads
     * to. That screen's URL is not passed on here.
     */
    public HipChatLoginScreen gotoLoginScreen() {
        signInLink.click();
        return bindPage(HipChatLoginScreen.class);
    }

    @Override
    public String getUrl() {
        return HIPCHAT_SIGNUP_ABSOLUTE_URL;
    }

    @Override
    public Iterable<By> getElementsToWaitFor() {
        // Only the form inputs and the sign-up button are listed. The sign-in link is left out, so
        // readiness does not depend on it.
        return ImmutableList.of(
                By.id (ELEMENT_ID_NAME),
                By.id (ELEMENT_ID_EMAIL),
                By.id (ELEMENT_ID_PASSWORD),
                By.id (ELEMENT_ID_SUBDOMAIN),
                By.id (ELEMENT_ID_BUTTON_SIGN_UP)
        );
    }
}
