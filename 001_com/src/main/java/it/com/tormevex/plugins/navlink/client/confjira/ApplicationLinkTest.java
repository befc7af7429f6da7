/*
 * Browser-driven integration test that creates an application link from JIRA to Confluence through
 * JIRA's admin UI, then queries each product's menu REST resource. setUp and tearDown log into
 * JIRA and visit CleanupTestPage around every test. The three tests differ only in the trust and
 * user-base option chosen for the two-way link, and each expects the same menu size on both sides.
 */
package it.com.tormevex.plugins.navlink.client.confjira;

import com.atlassian.confluence.it.User;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.pageobjects.page.HomePage;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.webdriver.applinks.page.ListApplicationLinkPage;

import it.com.tormevex.plugins.navlink.client.HttpClientResponse;
import it.com.tormevex.plugins.navlink.rest.applinks.CleanupTestPage;

import java.net.URISyntaxException;

import javax.annotation.Nonnull;

import org.hamcrest.Matchers;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ApplicationLinkTest
{

    /**
     * Base URLs can be overridden with the baseurl.confluence and baseurl.jira system properties;
     * the defaults point at local instances.
     */
    private static final String CONFLUENCE_BASE_URL = System.getProperty("baseurl.confluence", "http://localhost:1990/confluence");
    private static final String CONFLUENCE_ADMIN_USERNAME = "admin";
    private static final String CONFLUENCE_ADMIN_PASSWORD = "admin";


    private static final String JIRA_BASE_URL = System.getProperty("baseurl.jira", "http://localhost:2990/jira");
    private static final String JIRA_ADMIN_USERNAME = "admin";
    private static final String JIRA_ADMIN_PASSWORD = "admin";

    /**
     * One static JIRA driver shared by all tests in the class; setUp and tearDown log it in and
     * out around each test.
     */
    private static final JiraTestedProduct JIRA = TestedProductFactory.create(JiraTestedProduct.class);

    // Jira and Confluence base engpoint URL is the same
    private static final String MENU_REST_ENDPOINT = "/rest/menu/latest/";
    /**
     * Appended after the endpoint, giving the base URL followed by /rest/menu/latest/home.
     */
    private static final String HOMEPAGE_MENU_ITEM_KEY = "home";


    private final ApplicationProperties jiraApplicationPropertiesMock = Mockito.mock(ApplicationProperties.class, "jiraApplicationProperties");
    private final ApplicationProperties confluenceApplicationPropertiesMock = Mockito.mock(ApplicationProperties.class, "confluenceApplicationProperties");

    /**
     * Stubs the base URLs on the two property mocks, logs into JIRA with the admin credentials and
     * visits CleanupTestPage before the test creates its link.
     */
    @Before
    public void setUp() throws URISyntaxException, JSONException
    {

        Mockito.when(jiraApplicationPropertiesMock.getBaseUrl()).thenReturn(JIRA.getProductInstance().getBaseUrl());
        Mockito.when(confluenceApplicationPropertiesMock.getBaseUrl()).thenReturn(CONFLUENCE_BASE_URL);
        JIRA.gotoLoginPage().login(CONFLUENCE_ADMIN_USERNAME, CONFLUENCE_ADMIN_PASSWORD, HomePage.class);

        JIRA.visit(CleanupTestPage.class);

    }

    @After
    public void tearDown()
    {
        JIRA.visit(CleanupTestPage.class);
        JIRA.logout();
    }

    @Test
    public void trustedApplicationLink() throws ResponseException, JSONException
    {
        // The link is created from JIRA, yet both products' home menus are checked, each expected
        // to hold exactly two items.
        createTrustedApplicationLink();

        Assert.assertThat(getNumberOfHomeMenuItems(CONFLUENCE_BASE_URL), Matchers.is(2));
        Assert.assertThat(getNumberOfHomeMenuItems(JIRA_BASE_URL), Matchers.is(2));
    }

    @Test
    public void oAuthApplicationLink() throws ResponseException, JSONException
    {
        createOAuthApplicationLink();

        Assert.assertThat(getNumberOfHomeMenuItems(CONFLUENCE_BASE_URL), Matchers.is(2));
        Assert.assertThat(getNumberOfHomeMenuItems(JIRA_BASE_URL), Matchers.is(2));
    }

    @Test
    public void untrustedApplicationLink() throws ResponseException, JSONException
    {
        createUntrustedApplicationLink();

        Assert.assertThat(getNumberOfHomeMenuItems(CONFLUENCE_BASE_URL), Matchers.is(2));
        Assert.assertThat(getNumberOfHomeMenuItems(JIRA_BASE_URL), Matchers.is(2));
    }


    /**
     * All three create helpers share one wizard chain: add a link to the Confluence URL, configure
     * it two-way with the JIRA admin credentials and JIRA URL, then pick the option that differs
     * between tests.
     */
    private void createTrustedApplicationLink()
    {
        JIRA.visit(ListApplicationLinkPage.class).addApplicationLink().setApplicationUrl(CONFLUENCE_BASE_URL).nextExpectsUalStep2().configureTwoWayLink(JIRA_ADMIN_USERNAME, JIRA_ADMIN_PASSWORD, JIRA_BASE_URL).selectSameUserBaseAndTrustedLink();
    }

    private void createOAuthApplicationLink()
    {
        JIRA.visit(ListApplicationLinkPage.class).addApplicationLink().setApplicationUrl(CONFLUENCE_BASE_URL).nextExpectsUalStep2().configureTwoWayLink(JIRA_ADMIN_USERNAME, JIRA_ADMIN_PASSWORD, JIRA_BASE_URL).selectDifferentUserBaseAndTrustedLink();
    }

    private void createUntrustedApplicationLink()
    {
        JIRA.visit(ListApplicationLinkPage.class).addApplicationLink().setApplicationUrl(CONFLUENCE_BASE_URL).nextExpectsUalStep2().configureTwoWayLink(JIRA_ADMIN_USERNAME, JIRA_ADMIN_PASSWORD, JIRA_BASE_URL).selectDifferentUserBaseAndNoTrustedLink();
    }

    /**
     * Fetches the menu anonymously, fails the test unless the status is 200, and parses the body
     * as a JSON array whose length is the item count; a body that is not a JSON array raises
     * JSONException.
     */
    private int getNumberOfHomeMenuItems(@Nonnull final String productBaseUrl) throws ResponseException, JSONException
    {
        final Response response = HttpClientResponse.retrieve(User.ANONYMOUS, productBaseUrl + MENU_REST_ENDPOINT + HOMEPAGE_MENU_ITEM_KEY);

        Assert.assertThat("Response status was not OK", 200, Matchers.is(response.getStatusCode()));

        final String responseMessage = response.getResponseBodyAsString();
        JSONArray menuItemList = new JSONArray(responseMessage);

        return menuItemList.length();
    }
}
