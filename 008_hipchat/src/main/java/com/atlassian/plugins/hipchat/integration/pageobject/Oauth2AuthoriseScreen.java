/*
 * Page object for the OAuth2 authorise page, which appears after a login. The page counts as ready
 * through the authorise button's id. Clicking the button lets the caller choose which page type to
 * bind next.
 */
package com.atlassian.plugins.hipchat.integration.pageobject;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.google.common.collect.ImmutableList;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.FindBy;

public class Oauth2AuthoriseScreen extends ElementReadyAwareHipChatAbstractPage {

    private static final String ELEMENT_ID_AUTHORIZE = "authorize";

    @FindBy(id = ELEMENT_ID_AUTHORIZE)
    private WebElement authoriseButton;

    @Override
    public String getUrl() {
        return "https://www.hipchat.com/users/authorize";
    }

    /**
     * The caller passes the page class the browser should land on, and the result is typed as that
     * class. The bind happens only after the click.
     */
    public <P extends Page> P clickOnAuthorise(PageBinder pageBinder, Class<P> redirectTo) {
        authoriseButton.click();
        return pageBinder.bind(redirectTo);
    }

    @Override
    public Iterable<By> getElementsToWaitFor() {
        return ImmutableList.of(
                By.id(ELEMENT_ID_AUTHORIZE));
    }
}
