/*
 * Page object for the sign-in page. login() works in two steps: it binds the username screen and
 * submits the name, then binds the password screen and submits the password. loginForOauth2 runs
 * the same login and then binds the OAuth2 authorise screen. The page URL is the sign-in path
 * under the test base URL, unless the constructor was given an override.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.plugins.hipchat.integration.HipChatTestProperties;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import org.openqa.selenium.By;

public class HipChatLoginScreen extends ElementReadyAwareHipChatAbstractPage {

    public static final String ABSOLUTE_URL = HipChatTestProperties.HIPCHAT_BASE_URL + "sign_in";

    @Inject
    private PageBinder pageBinder;

    /**
     * A null value means getUrl falls back to ABSOLUTE_URL.
     */
    private String overrideUrl = null;

    public HipChatLoginScreen(String overrideUrl) {
        this.overrideUrl = overrideUrl;
    }

    public HipChatLoginScreen() {
    }

    /**
     * Each screen is bound only after the previous step has been submitted, so each bind runs
     * against whatever page the browser shows at that moment. This method uses the injected
     * binder.
     */
    public void login(String username, String password) {
        HipChatEnterUsernameScreen loginScreen = pageBinder.bind(HipChatEnterUsernameScreen.class);
        loginScreen.login(username);
        HipChatEnterPasswordScreen passwordScreen = pageBinder.bind(HipChatEnterPasswordScreen.class);
        passwordScreen.login(password);
    }

    /**
     * The login steps go through the injected binder, but the final bind uses the caller's binder.
     */
    public Oauth2AuthoriseScreen loginForOauth2(String username, String password, PageBinder pageBinder) {
        login(username, password);
        return pageBinder.bind(Oauth2AuthoriseScreen.class);
    }

    @Override
    public String getUrl() {
        return overrideUrl != null ? overrideUrl : ABSOLUTE_URL;
    }

    @Override
    public Iterable<By> getElementsToWaitFor() {
        // The list is empty, so no element ids are handed over to wait for on this page.
        return ImmutableList.of();
    }
}
