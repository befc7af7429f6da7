/*
 * Exercises the dark feature REST resources under /rest/darkfeatures/1.0 on an embedded Host
 * shared by all tests. Site features are switched with PUT and DELETE and read with GET, each
 * taking one or more featureKey parameters, while user features are refused by this host. Enabled
 * features persist from one test to the next, so each test uses keys of its own.
 */
package com.atlassian.plugins.features.rest;

import com.atlassian.plugins.host.Host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DarkFeatureResourcesTest
{
    private static Host host;

    @BeforeAll
    static void startHost() throws Exception
    {
        System.setProperty("host.port", "0");
        host = new Host();
        host.start();
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        host.stop();
    }

    @Test
    void administratorEnablesSiteFeaturesThatGetLists() throws Exception
    {
        HttpResponse<String> enabled = send("PUT", "/site?featureKey=put.one&featureKey=put.two", "admin");
        assertEquals(201, enabled.statusCode());
        // Only the first Cache-Control directive is checked, since noCache sets no-cache and the
        // header may carry further directives.
        assertEquals("no-cache", enabled.headers().firstValue("Cache-Control").orElse("").split(",")[0]);
        String listed = send("GET", "/site", null).body();
        assertTrue(listed.contains("\"put.one\"") && listed.contains("\"put.two\""), listed);
    }

    @Test
    void administratorDisablesSiteFeatures() throws Exception
    {
        send("PUT", "/site?featureKey=delete.me", "admin");
        assertEquals(204, send("DELETE", "/site?featureKey=delete.me", "admin").statusCode());
        // After the DELETE returns 204, the key is reported as not found.
        assertEquals(404, send("GET", "/site?featureKey=delete.me", null).statusCode());
    }

    @Test
    void siteFeatureIsFoundOnlyWhenEnabled() throws Exception
    {
        send("PUT", "/site?featureKey=get.me", "admin");
        assertEquals(200, send("GET", "/site?featureKey=get.me", null).statusCode());
        // An unknown key gives 404 for a logged-in user as well.
        assertEquals(404, send("GET", "/site?featureKey=not.enabled", "user").statusCode());
    }

    @Test
    void userFeaturesAreRefusedByTheUnlicensedHost() throws Exception
    {
        // Every method on a user feature gets 403 with a body containing "licen".
        for (String method : new String[]{"PUT", "DELETE", "GET"})
        {
            HttpResponse<String> refused = send(method, "/user?featureKey=mine", "user");
            assertEquals(403, refused.statusCode());
            assertTrue(refused.body().contains("licen"));
        }
    }

    @Test
    void onlyAdministratorsMaySwitchSiteFeatures() throws Exception
    {
        assertEquals(403, send("PUT", "/site?featureKey=user.wants", "user").statusCode());
        // An anonymous DELETE is refused with 403, like a non-administrator's PUT.
        assertEquals(403, send("DELETE", "/site?featureKey=user.wants", null).statusCode());
        // Checked before the keys: a user who may not manage gets 403 for an invalid key too.
        assertEquals(403, send("PUT", "/site?featureKey=bad%20key", "user").statusCode());
    }

    @Test
    void anyInvalidKeyRejectsTheWholeRequest() throws Exception
    {
        // One invalid key fails the whole PUT with 400, and good.key, valid on its own, is not
        // enabled either.
        assertEquals(400, send("PUT", "/site?featureKey=good.key&featureKey=bad%20key", "admin").statusCode());
        assertEquals(404, send("GET", "/site?featureKey=good.key", null).statusCode());
        // Keys are limited to 200 characters: 201 are rejected and 200 accepted.
        assertEquals(400, send("PUT", "/site?featureKey=" + "k".repeat(201), "admin").statusCode());
        assertEquals(201, send("PUT", "/site?featureKey=" + "k".repeat(200), "admin").statusCode());
        send("PUT", "/site?featureKey=stays", "admin");
        // A failing DELETE leaves "stays" enabled, so nothing is removed when any key is invalid.
        assertEquals(400, send("DELETE", "/site?featureKey=stays&featureKey=b@d", "admin").statusCode());
        assertEquals(200, send("GET", "/site?featureKey=stays", null).statusCode());
    }

    private static HttpResponse<String> send(String method, String path, String user) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/darkfeatures/1.0" + path))
                .header("Accept", "application/json").method(method, HttpRequest.BodyPublishers.noBody());
        if (user != null)
        {
            // Basic credentials use the username as the password, for example admin:admin.
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
