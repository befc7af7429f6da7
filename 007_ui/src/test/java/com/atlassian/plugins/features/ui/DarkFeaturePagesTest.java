/*
 * Drives the dark feature site and user pages as a browser would. Requests carry Basic credentials
 * and share a cookie jar, posts are URL-encoded forms, and the HTML responses are searched for the
 * expected list items. The site page needs an administrator who has passed web sudo, while the
 * user page needs only a logged-in user and shows that user's own features. One Host serves every
 * test, with read.only configured as a feature that both pages list as read-only.
 */
package com.atlassian.plugins.features.ui;

import com.atlassian.plugins.host.Host;

import java.net.CookieManager;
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DarkFeaturePagesTest
{
    private static Host host;
    /**
     * An instance field with its own CookieManager. JUnit creates a new test instance per test by
     * default, so cookies, and any web sudo they carry, do not pass from one test to the next.
     */
    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void startHost() throws Exception
    {
        System.setProperty("host.port", "0");
        // Set before start so the host reports read.only, which both pages list as read-only.
        System.setProperty("host.darkFeatures", "read.only");
        host = new Host();
        host.start();
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        host.stop();
        // Cleared after the host stops so the feature does not reach hosts started by other test
        // classes.
        System.clearProperty("host.darkFeatures");
    }

    @Test
    void administratorSwitchesSiteFeaturesOnThePageAfterWebSudo() throws Exception
    {
        assertEquals(403, send("GET", "/plugins/servlet/darkfeatures/site", "user", null).statusCode());
        HttpResponse<String> withoutSudo = send("GET", "/plugins/servlet/darkfeatures/site", "admin", null);
        assertEquals(302, withoutSudo.statusCode());
        // Without web sudo, an administrator's GET is redirected to /websudo with a destination
        // parameter, and a POST is refused outright.
        assertTrue(withoutSudo.headers().firstValue("Location").orElse("").startsWith("/websudo?destination="));
        assertEquals(403, send("POST", "/plugins/servlet/darkfeatures/site", "admin", "action=enable-global&feature-key=x")
                .statusCode());

        // Later requests in this test go through the same cookie jar and pass the web sudo check.
        assertEquals(204, send("POST", "/websudo", "admin", "password=admin").statusCode());
        HttpResponse<String> page = send("GET", "/plugins/servlet/darkfeatures/site", "admin", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<ul class=\"read-only-features\"><li>read.only</li></ul>"), page.body());

        String enabled = send("POST", "/plugins/servlet/darkfeatures/site", "admin", "action=enable-global&feature-key=site.one").body();
        assertTrue(enabled.contains("<li>site.one<form"), enabled);
        // The action matches regardless of case, so DISABLE-GLOBAL works.
        String disabled = send("POST", "/plugins/servlet/darkfeatures/site", "admin", "action=DISABLE-GLOBAL&feature-key=site.one").body();
        assertFalse(disabled.contains("site.one"));
    }

    @Test
    void sitePageRejectsBadRequests() throws Exception
    {
        // This test's fresh cookie jar needs web sudo again.
        send("POST", "/websudo", "admin", "password=admin");
        // A missing action, a missing feature key and an unknown action each give 400.
        assertEquals(400, send("POST", "/plugins/servlet/darkfeatures/site", "admin", "feature-key=x").statusCode());
        assertEquals(400, send("POST", "/plugins/servlet/darkfeatures/site", "admin", "action=enable-global").statusCode());
        assertEquals(400, send("POST", "/plugins/servlet/darkfeatures/site", "admin", "action=explode&feature-key=x").statusCode());

        // One invalid key among several puts an "Invalid feature key" message on the page, and the
        // valid key is not enabled either.
        String flagged = send("POST", "/plugins/servlet/darkfeatures/site", "admin",
                "action=enable-global&feature-key=fine&feature-key=not%20fine").body();
        assertTrue(flagged.contains("Invalid feature key"));
        assertFalse(flagged.contains("<li>fine<"));
    }

    @Test
    void userSwitchesTheirOwnFeaturesOnThePage() throws Exception
    {
        // Anonymous requests to the user page get 403, both for GET and for POST.
        assertEquals(403, send("GET", "/plugins/servlet/darkfeatures/user", null, null).statusCode());
        assertEquals(403, send("POST", "/plugins/servlet/darkfeatures/user", null, "action=enable-user&feature-key=x").statusCode());

        String enabled = send("POST", "/plugins/servlet/darkfeatures/user", "user", "action=enable-user&feature-key=mine").body();
        assertTrue(enabled.contains("<ul class=\"read-only-features\"><li>read.only</li></ul>"), enabled);
        assertTrue(enabled.contains("<li>mine<form"), enabled);
        // User features belong to one user, so admin's page does not list "mine".
        assertFalse(send("GET", "/plugins/servlet/darkfeatures/user", "admin", null).body().contains("mine"));
        String disabled = send("POST", "/plugins/servlet/darkfeatures/user", "user", "action=disable-user&feature-key=mine").body();
        assertFalse(disabled.contains("mine"));
        // The user page accepts only user actions, and a global action is a bad request.
        assertEquals(400, send("POST", "/plugins/servlet/darkfeatures/user", "user", "action=enable-global&feature-key=x").statusCode());
    }

    private HttpResponse<String> send(String method, String path, String user, String form) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        if (form != null)
        {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        if (user != null)
        {
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
