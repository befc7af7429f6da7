/*
 * Calls the live "/rest/menu/latest/" endpoint once per menu key ("home", "profile", "admin") and
 * once for each of two users, anonymous and admin. Each test requests one key over HTTP and parses
 * the body as a JSON array. It then checks that the array holds a single entry with that key, a
 * label and a link of the expected shape. The anonymous and admin cases assert exactly the same
 * values, so the endpoint must return these entries with the same links whether or not the caller
 * is logged in.
 */
package it.com.tormevex.plugins.navlink.client.confluence;

import com.atlassian.confluence.it.User;
import com.atlassian.sal.api.net.Response;

import it.com.tormevex.plugins.navlink.client.HttpClientResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertThat;

/**
 * This test ensures the simple menu mappings are present in the
 * REST endpoint, /rest/menu/latest/. It checks for presence for logged-in Confluence admin and anonymous.
 */

public class MenuResourceIntegrationTest {

    /**
     * Read from the "baseurl" system property, with a local default used when it is unset. The
     * link assertions below still expect a "/confluence" context path, so any override must keep
     * that path.
     */
    private static final String BASE_URL = System.getProperty("baseurl", "http://localhost:1990/confluence");
    private static final String MENU_REST_ENDPOINT = "/rest/menu/latest/";
    /**
     * The three key constants are appended directly to the endpoint path and must also equal the
     * "key" field of the returned entry.
     */
    private static final String HOMEPAGE_MENU_ITEM_KEY = "home";
    private static final String PROFILE_MENU_ITEM_KEY = "profile";
    private static final String ADMIN_MENU_ITEM_KEY = "admin";


    /**
     * Expects the anonymous user to get the home entry, whose link ends at the context root with a
     * trailing slash.
     */
    @Test
    public void testGetHomeMenuAsAnonymous() throws Exception {
        // When
        final Response response = HttpClientResponse.retrieve(User.ANONYMOUS, BASE_URL + MENU_REST_ENDPOINT + HOMEPAGE_MENU_ITEM_KEY);

        // Then
        assertThat("Response status was not OK", 200, is(response.getStatusCode()));
        // The JSONArray constructor throws on a body that is not a JSON array, which fails the
        // test before any field is checked.
        String responseMessage = response.getResponseBodyAsString();
        JSONArray menuItemList = new JSONArray(responseMessage);
        // Asking for one key must yield exactly one entry, not the whole menu.
        assertThat(menuItemList.length(), is(1));
        JSONObject firstMenuEntry = menuItemList.getJSONObject(0);

        assertThat(firstMenuEntry.getString("key"), is(HOMEPAGE_MENU_ITEM_KEY));
        // getString throws if "label" is absent, so this check mainly requires the field to exist.
        assertThat(firstMenuEntry.getString("label"), is(notNullValue()));
        // Only the prefix and suffix are fixed, so both http and https pass, and so does any host
        // or port. For example, a base URL ending in "/confluence" gives a link ending in
        // "/confluence/".
        assertThat(firstMenuEntry.getString("link"), is(allOf(
                        startsWith("http"),
                        endsWith("/confluence/")
                )
        ));
    }

    /**
     * Same expectations as the anonymous home test, but the request is sent as the admin user.
     */
    @Test
    public void testGetHomeMenuAsAdmin() throws Exception {
        // When
        final Response response = HttpClientResponse.retrieve(User.ADMIN, BASE_URL + MENU_REST_ENDPOINT + HOMEPAGE_MENU_ITEM_KEY);

        // Then
        assertThat("Response status was not OK", 200, is(response.getStatusCode()));
        String responseMessage = response.getResponseBodyAsString();
        JSONArray menuItemList = new JSONArray(responseMessage);
        assertThat(menuItemList.length(), is(1));
        JSONObject firstMenuEntry = menuItemList.getJSONObject(0);

        assertThat(firstMenuEntry.getString("key"), is(HOMEPAGE_MENU_ITEM_KEY));
        assertThat(firstMenuEntry.getString("label"), is(notNullValue()));
        assertThat(firstMenuEntry.getString("link"), is(allOf(
                        startsWith("http"),
                        endsWith("/confluence/")
                )
        ));
    }

    /**
     * Expects the profile link to be the current user's profile action, even for the anonymous
     * user.
     */
    @Test
    public void testGetProfileMenuAsAnonymous() throws Exception {
        // When
        final Response response = HttpClientResponse.retrieve(User.ANONYMOUS, BASE_URL + MENU_REST_ENDPOINT + PROFILE_MENU_ITEM_KEY);

        // Then
        assertThat("Response status was not OK", 200, is(response.getStatusCode()));
        String responseMessage = response.getResponseBodyAsString();
        JSONArray menuItemList = new JSONArray(responseMessage);
        assertThat(menuItemList.length(), is(1));
        JSONObject firstMenuEntry = menuItemList.getJSONObject(0);

        assertThat(firstMenuEntry.getString("key"), is(PROFILE_MENU_ITEM_KEY));
        assertThat(firstMenuEntry.getString("label"), is(notNullValue()));
        assertThat(firstMenuEntry.getString("link"), is(allOf(
                        startsWith("http"),
                        endsWith("/confluence/users/viewmyprofile.action")
                )
        ));
    }

    /**
     * The admin user's profile entry must match the anonymous one exactly.
     */
    @Test
    public void testGetProfileMenuAsAdmin() throws Exception {
        // When
        final Response response = HttpClientResponse.retrieve(User.ADMIN, BASE_URL + MENU_REST_ENDPOINT + PROFILE_MENU_ITEM_KEY);

        // Then
        assertThat("Response status was not OK", 200, is(response.getStatusCode()));
        String responseMessage = response.getResponseBodyAsString();
        JSONArray menuItemList = new JSONArray(responseMessage);
        assertThat(menuItemList.length(), is(1));
        JSONObject firstMenuEntry = menuItemList.getJSONObject(0);

        assertThat(firstMenuEntry.getString("key"), is(PROFILE_MENU_ITEM_KEY));
        assertThat(firstMenuEntry.getString("label"), is(notNullValue()));
        assertThat(firstMenuEntry.getString("link"), is(allOf(
                        startsWith("http"),
                        endsWith("/confluence/users/viewmyprofile.action")
                )
        ));
    }

    /**
     * Expects the admin console entry to be returned to the anonymous user with a 200 status;
     * access is not filtered out at this endpoint.
     */
    @Test
    public void testGetAdminMenuAsAnonymous() throws Exception {
        // When
        final Response response = HttpClientResponse.retrieve(User.ANONYMOUS, BASE_URL + MENU_REST_ENDPOINT + ADMIN_MENU_ITEM_KEY);

        // Then
        assertThat("Response status was not OK", 200, is(response.getStatusCode()));
        String responseMessage = response.getResponseBodyAsString();
        JSONArray menuItemList = new JSONArray(responseMessage);
        assertThat(menuItemList.length(), is(1));
        JSONObject firstMenuEntry = menuItemList.getJSONObject(0);

        assertThat(firstMenuEntry.getString("key"), is(ADMIN_MENU_ITEM_KEY));
        assertThat(firstMenuEntry.getString("label"), is(notNullValue()));
        assertThat(firstMenuEntry.getString("link"), is(allOf(
                        startsWith("http"),
                        endsWith("/confluence/admin/console.action")
                )
        ));
    }

    /**
     * Same checks as the anonymous admin-menu test, sent as the admin user.
     */
    @Test
    public void testGetAdminMenuAsAdmin() throws Exception {
        // When
        final Response response = HttpClientResponse.retrieve(User.ADMIN, BASE_URL + MENU_REST_ENDPOINT + ADMIN_MENU_ITEM_KEY);

        // Then
        assertThat("Response status was not OK", 200, is(response.getStatusCode()));
        String responseMessage = response.getResponseBodyAsString();
        JSONArray menuItemList = new JSONArray(responseMessage);
        assertThat(menuItemList.length(), is(1));
        JSONObject firstMenuEntry = menuItemList.getJSONObject(0);

        assertThat(firstMenuEntry.getString("key"), is(ADMIN_MENU_ITEM_KEY));
        assertThat(firstMenuEntry.getString("label"), is(notNullValue()));
        assertThat(firstMenuEntry.getString("link"), is(allOf(
                        startsWith("http"),
                        endsWith("/confluence/admin/console.action")
                )
        ));
    }

}
