/*
 * Integration tests that anonymously fetch the navigation items JSON from a running instance and
 * check the links registered under test keys. getAllNavigationLinksList does the shared fetch for
 * every test: it requires status 200 and a top-level "items" object that maps each menu item key
 * to an array of link objects. Each test reads one key's array, checks its size and then checks
 * fields of its entries. Where a key has several entries, findByLabel locates them by label, so
 * the tests do not depend on array order.
 */
package it.com.tormevex.plugins.navlink.rest.all;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import static com.atlassian.confluence.it.User.ANONYMOUS;
import static it.com.tormevex.plugins.navlink.client.HttpClientResponse.retrieve;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;

public class NavigationResourceIntegrationTest
{
    /**
     * Set with -Dbaseurl=...; without it, requests go to the local default, so the instance must
     * be running there.
     */
    private static final String BASE_URL = System.getProperty("baseurl", "http://localhost:1990/confluence");
    /**
     * Appended directly to BASE_URL, so BASE_URL must not end with a slash.
     */
    private static final String MENU_REST_ENDPOINT = "/rest/navigation/latest/items";
    private static final String MONKEY_MENU_ITEM_KEY = "test-monkey";
    private static final String HOME_MENU_ITEM_KEY = "test-home";

    /**
     * Fetches the navigation links from the navigation REST endpoint and checks that there is exactly one
     * link for the test-monkey key, with all of its properties having our expected values.
     */
    @Test
    public void testMonkeyNavigationLink() throws Exception
    {
        JSONObject navLinksList = getAllNavigationLinksList();
        // getJSONArray throws a JSONException if the key is absent, which fails the test before
        // any assertion runs.
        JSONArray monkeyNavigationLinks = navLinksList.getJSONArray(MONKEY_MENU_ITEM_KEY);

        assertThat(monkeyNavigationLinks.length(), is(1));

        JSONObject monkeyNavigationLink = monkeyNavigationLinks.getJSONObject(0);

        assertThat(monkeyNavigationLink.getString("key"), is(MONKEY_MENU_ITEM_KEY));
        assertThat(monkeyNavigationLink.getString("id"), is(notNullValue()));
        // Requiring an "http" prefix checks that the href is an absolute URL, not a path relative
        // to the server.
        assertThat(monkeyNavigationLink.getString("href"), is(allOf(startsWith("http"), endsWith("/monkey/trousers.action"))));
        assertThat(monkeyNavigationLink.getString("label"), is("navigation.monkey.trousers"));
        assertThat(monkeyNavigationLink.getString("description"), is("go.to.the.monkeys"));
        assertThat(monkeyNavigationLink.getString("tooltip"), is("navigation.tooltip.monkey"));
        assertThat(monkeyNavigationLink.getString("iconUrl"), is(allOf(startsWith("http"), endsWith("/images/monkey-trousers.png"))));
        // The integer comparisons fail if the field is missing or cannot be read as a number.
        assertThat(monkeyNavigationLink.getInt("iconHeight"), is(128));
        assertThat(monkeyNavigationLink.getInt("iconWidth"), is(256));
    }

    /**
     * Fetches the navigation links from the navigation REST endpoint and checks that there are 2 links
     * for the test-home key, with some of their properties having our expected values.
     */
    @Test
    public void testHomeNavigationLinks() throws Exception
    {
        JSONObject navLinksList = getAllNavigationLinksList();
        JSONArray homeNavigationLinks = navLinksList.getJSONArray(HOME_MENU_ITEM_KEY);

        // Both entries are looked up below by label, so they may appear in either order in the
        // array.
        assertThat(homeNavigationLinks.length(), is(2));

        JSONObject firstMenuEntry = findByLabel(homeNavigationLinks, "app1.home.page");
        assertNotNull(firstMenuEntry);

        assertThat(firstMenuEntry.getString("key"), is(HOME_MENU_ITEM_KEY));
        assertThat(firstMenuEntry.getString("id"), is(notNullValue()));
        assertThat(firstMenuEntry.getString("label"), is("app1.home.page"));
        assertThat(firstMenuEntry.getString("href"), is(allOf(startsWith("http"), endsWith("/app1"))));

        JSONObject secondMenuEntry = findByLabel(homeNavigationLinks, "app2.home.page");
        assertNotNull(secondMenuEntry);

        assertThat(secondMenuEntry.getString("key"), is(HOME_MENU_ITEM_KEY));
        assertThat(secondMenuEntry.getString("id"), is(notNullValue()));
        assertThat(secondMenuEntry.getString("label"), is("app2.home.page"));
        assertThat(secondMenuEntry.getString("href"), is(allOf(startsWith("http"), endsWith("/app2"))));
    }

    /**
     * Scans the array in order and returns the first entry whose "label" equals the given label,
     * or null when none matches or the array is empty; callers assert non-null before using the
     * result.
     */
    @Nullable
    private JSONObject findByLabel(@Nonnull JSONArray result, @Nonnull String label) throws JSONException
    {
        for (int i = 0; i < result.length(); i++)
        {
            JSONObject jsonObject = result.getJSONObject(i);
            // getString throws if an entry has no "label", so a malformed entry fails the search
            // instead of being skipped.
            String labelFound = jsonObject.getString("label");
            if (label.equals(labelFound))
            {
                return jsonObject;
            }
        }

        return null;
    }

    /**
     * Fetches the navigation links from the navigation REST endpoint and checks that the single link for
     * the test-i18n key has a label that is not the untranslated key.
     */
    @Test
    public void testI18nLabel() throws Exception
    {
        JSONObject navLinksList = getAllNavigationLinksList();
        JSONArray monkeyNavigationLinks = navLinksList.getJSONArray("test-i18n");

        assertThat(monkeyNavigationLinks.length(), is(1));

        JSONObject monkeyNavigationLink = monkeyNavigationLinks.getJSONObject(0);
        // Passes only if the label differs from the monkey link's raw label key, for example when
        // it comes back translated.
        assertThat(monkeyNavigationLink.getString("label"), is(allOf(not("navigation.monkey.trousers"), notNullValue())));
    }

    @SuppressWarnings("ConstantConditions")
    @Nonnull
    private JSONObject getAllNavigationLinksList() throws ResponseException, JSONException
    {
        // Every test issues its own request, so each sees the server's current state.
        Response response = retrieve(
                ANONYMOUS,
                BASE_URL + MENU_REST_ENDPOINT);

        // The message names the status rule; any code other than 200 fails the test before the
        // body is parsed.
        assertThat("Response status was not OK", 200, is(response.getStatusCode()));
        String responseMessage = response.getResponseBodyAsString();

        JSONObject navLinksList = new JSONObject(responseMessage);
        // Requires at least one top-level member; the actual "items" check follows.
        assertThat(navLinksList.length(), is(greaterThanOrEqualTo(1)));

        // Only the "items" object is returned, so tests index it directly by menu item key.
        JSONObject items = navLinksList.getJSONObject("items");
        assertNotNull(items);

        return items;
    }
}
