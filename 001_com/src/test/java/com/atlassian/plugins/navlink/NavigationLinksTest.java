/*
 * Starts two Host instances and checks navigation end to end over HTTP: each host's capabilities
 * and navigation resources, and the example servlet on the first host, which reads the second host
 * through its application link. Hosts are configured through system properties before each is
 * created. Every request goes through the get helper, which adds basic authentication when a user
 * is named and demands status 200. The tests share host state, so the one that deletes every link
 * is ordered last.
 */
package com.atlassian.plugins.navlink;

import com.atlassian.plugins.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two hosts: the first is linked to the second, and to a URL on the second that is no application.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NavigationLinksTest
{
    /**
     * The IDs of all four links on the second host, sorted and space-separated as the example page
     * prints them.
     */
    private static final String ALL = "all: admin-features admin-health home-dashboard home-features";

    private static Host first;
    private static Host second;

    @BeforeAll
    static void startHosts() throws Exception
    {
        // The second host must start first, because the first host's application links need its
        // base URL.
        System.setProperty("host.port", "0");
        System.setProperty("host.applicationName", "Second");
        second = new Host();
        second.start();
        System.setProperty("host.applicationName", "First");
        // Links the first host to the second host and, as "Broken", to a path on it that serves no
        // application.
        System.setProperty("host.applinks", "Second=" + second.getBaseUrl() + ",Broken=" + second.getBaseUrl() + "/nothing");
        first = new Host();
        first.start();
        // Cleared so these settings do not reach later code in the same JVM.
        System.clearProperty("host.applicationName");
        System.clearProperty("host.applinks");
    }

    @AfterAll
    static void stopHosts() throws Exception
    {
        first.stop();
        second.stop();
    }

    @Test
    void capabilitiesPublishThisHostsNavigationUrl() throws Exception
    {
        // The fixed version and "latest" must give the same answer.
        for (String version : new String[]{"1.0", "latest"})
        {
            String capabilities = get(first, "/rest/capabilities/" + version + "/", null);
            // The ID is matched loosely as 36 hex digits or dashes; name, type and navigation URL
            // must match exactly.
            assertTrue(capabilities.matches("\\[\\{\"id\":\"[0-9a-f-]{36}\",\"name\":\"First\",\"type\":\"wiki\","
                    + "\"capabilities\":\\{\"navigation\":\"" + first.getBaseUrl() + "/rest/navigation/1.0\"}}]"), capabilities);
        }
    }

    @Test
    void itemsGroupEveryLinkByMenuKey() throws Exception
    {
        String items = get(second, "/rest/navigation/1.0/items", null);
        // The relative "/healthcheck" link comes back absolute on the second host's base URL.
        assertTrue(items.contains("{\"id\":\"admin-health\",\"link\":\"" + second.getBaseUrl() + "/healthcheck\","), items);
        assertTrue(items.matches("\\{\"admin\":\\[\\{\"id\":\"admin-features\".*\\{\"id\":\"admin-health\".*],"
                + "\"home\":\\[\\{\"id\":\"home-dashboard\".*\\{\"id\":\"home-features\".*]}"), items);
    }

    @Test
    void visibleLinksDependOnTheUsersLevel() throws Exception
    {
        // Anonymous sees one home link, "user" both home links, "admin" every link in both menus.
        assertEquals("{\"home\":[\"home-dashboard\"]}", get(second, "/rest/navigation/1.0/visible", null));
        assertEquals("{\"home\":[\"home-dashboard\",\"home-features\"]}", get(second, "/rest/navigation/1.0/visible", "user"));
        assertEquals("{\"admin\":[\"admin-features\",\"admin-health\"],\"home\":[\"home-dashboard\",\"home-features\"]}",
                get(second, "/rest/navigation/1.0/visible", "admin"));
    }

    @Test
    void consumerFindsTheLinkedApplicationsWithNavigationAndTheirLinks() throws Exception
    {
        // The link to a URL that is no application answers 404 and adds nothing.
        assertEquals("capableOf: Second " + second.getBaseUrl() + "/rest/navigation/1.0\n" + ALL + "\nvisible: home-dashboard\n",
                get(first, "/plugins/servlet/navlink-example", null));
        assertTrue(get(first, "/plugins/servlet/navlink-example", "admin").endsWith(
                ALL + "\nvisible: admin-features admin-health home-dashboard home-features\n"));
    }

    /**
     * Cache trace for "user": the first display asks the second host once; the "remove=admin" and
     * "remove=user" displays come from cache, so zero; the "clear" display asks again because
     * "user" was just removed; the next display asks again because everything was cleared.
     */
    @Test
    void visibleKeysAreCachedPerUserUntilRemovedOrCleared() throws Exception
    {
        // The example page shows the links first, then removes or clears.
        assertEquals(1, visibleRequestsToTheSecondHost("user", ""));
        assertEquals(0, visibleRequestsToTheSecondHost("user", "?remove=admin"));
        assertEquals(0, visibleRequestsToTheSecondHost("user", "?remove=user"));
        assertEquals(1, visibleRequestsToTheSecondHost("user", "?clear"));
        assertEquals(1, visibleRequestsToTheSecondHost("user", ""));
    }

    /**
     * Runs last because it deletes the application links the other tests use.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void cleanupDeletesEveryLinkAndTheConsumerForgetsThem() throws Exception
    {
        get(first, "/plugins/servlet/navlink-example", "admin");
        // The admin request just before filled the consumer's data, so the empty lines that follow
        // show that the data it had fetched is gone.
        assertEquals("", get(first, "/rest/applinks-tests/1/cleanup", null));
        assertEquals("capableOf: \nall: \nvisible: \n", get(first, "/plugins/servlet/navlink-example", "admin"));
    }

    /** How many times the second host is asked for the visible links while the example page is shown once. */
    private static int visibleRequestsToTheSecondHost(String user, String query) throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The hosts' request log is read from standard error, so it is captured for one page
        // request and restored in finally, even when the request fails.
        System.setErr(new PrintStream(log, true));
        try
        {
            get(first, "/plugins/servlet/navlink-example" + query, user);
        }
        finally
        {
            System.setErr(err);
        }
        // Limit -1 keeps trailing empty parts, so parts are always matches plus one: a log ending
        // in one match splits into two parts and gives 1.
        return log.toString().split("GET /rest/navigation/1.0/visible -> 200", -1).length - 1;
    }

    private static String get(Host host, String path, String user) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).header("Accept", "application/json");
        if (user != null)
        {
            // Basic authentication with the password equal to the name, e.g. "admin:admin"
            // Base64-encoded.
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }
}
