/*
 * Runs the login filter end to end. An embedded Host is started once under the context path /ctx,
 * and each test sends real HTTP requests to /login and checks the status code and the Location
 * header of the redirect to the identity provider. The identity provider URL and the skip paths
 * are system properties read on each request. They are set before every test and cleared after it,
 * so a test that changes them does not affect the next.
 */
package com.atlassian.plugins.authentication.impl.web.filter.authentication;

import com.atlassian.plugins.host.Host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginAuthenticationFilterTest
{
    private static Host host;
    private static String idp;

    @BeforeAll
    static void startHost() throws Exception
    {
        System.setProperty("host.port", "0");
        System.setProperty("host.contextPath", "/ctx");
        host = new Host();
        host.start();
        // The identity provider is a page on the same host, so a client that follows the redirect
        // ends on a real page.
        idp = host.getBaseUrl() + "/idp";
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        host.stop();
        System.clearProperty("host.contextPath");
    }

    @BeforeEach
    void configure()
    {
        System.setProperty("authentication.idp.url", idp);
        System.setProperty("authentication.skip.paths", "/login/local");
    }

    @AfterEach
    void unconfigure()
    {
        System.clearProperty("authentication.idp.url");
        System.clearProperty("authentication.skip.paths");
        System.clearProperty(AuthenticationFilter.ATLASSIAN_RECOVERY_PASSWORD);
    }

    @Test
    void loginGoesToTheIdentityProviderWithTheDestination() throws Exception
    {
        // The query decodes to the destination "/browse/X-1?a=b", and the redirect re-encodes all
        // of it, slashes included, into one parameter.
        HttpResponse<String> response = get("/login?destination=/browse/X-1%3Fa%3Db");
        assertEquals(302, response.statusCode());
        assertEquals(idp + "?destination=%2Fbrowse%2FX-1%3Fa%3Db", location(response));
        assertTrue(HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(request("/login?destination=/browse/X-1"), HttpResponse.BodyHandlers.ofString())
                .body().contains("return to /browse/X-1"));
    }

    @Test
    void absoluteDestinationIsMadeRelativeToTheContext() throws Exception
    {
        // The scheme, the foreign host and the /ctx context are dropped, leaving /browse/X-2?q=1.
        // The protocol-relative form below loses its host the same way.
        assertEquals(idp + "?destination=%2Fbrowse%2FX-2%3Fq%3D1",
                location(get("/login?destination=http://other.example.com/ctx/browse/X-2%3Fq%3D1")));
        assertEquals(idp + "?destination=%2Fhome", location(get("/login?destination=//other.example.com/home")));
    }

    @Test
    void illegalOrMissingDestinationGoesAsNone() throws Exception
    {
        // A destination under the SAML consumer servlet is dropped, so the redirect carries no
        // destination, the same as when the parameter is missing.
        assertEquals(idp, location(get("/login?destination=/plugins/servlet/samlconsumer%3Fx%3D1")));
        assertEquals(idp, location(get("/login")));
    }

    @Test
    void traversalAboveTheContextAndUnparsableDestinationsAreBadRequests() throws Exception
    {
        // Resolving a/../../b climbs above the context root, which gets a 400 instead of a
        // redirect.
        HttpResponse<String> traversal = get("/login?destination=a/../../b");
        assertEquals(400, traversal.statusCode());
        assertTrue(traversal.body().contains("Requested path traversal outside the context path a/../../b"));
        HttpResponse<String> unparsable = get("/login?destination=http://%5Bbad");
        assertEquals(400, unparsable.statusCode());
        assertTrue(unparsable.body().contains("Error parsing provided url http://[bad"));
    }

    @Test
    void skipRuleUnconfiguredHandlerAndRecoveryPasswordLetTheRequestThrough() throws Exception
    {
        // Each case here ends in a 404 from the host, which shows the filter let the request pass.
        // A path under /login/local matches the skip rule by prefix, a cleared identity provider
        // URL leaves the handler unconfigured, and the recovery password property counts when set,
        // even to an empty string.
        assertEquals(404, get("/login/local?destination=/x").statusCode());

        System.clearProperty("authentication.idp.url");
        assertEquals(404, get("/login?destination=/x").statusCode());

        System.setProperty("authentication.idp.url", idp);
        System.setProperty(AuthenticationFilter.ATLASSIAN_RECOVERY_PASSWORD, "");
        assertEquals(404, get("/login?destination=/x").statusCode());
    }

    private static HttpRequest request(String path)
    {
        return HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).build();
    }

    private static HttpResponse<String> get(String path) throws Exception
    {
        return HttpClient.newHttpClient().send(request(path), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> response)
    {
        return response.headers().firstValue("Location").orElse(null);
    }
}
