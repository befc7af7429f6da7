/*
 * Starts a real host for each test, with studio.home pointing at a temporary folder, and talks to
 * the landlord resources over HTTP. Whether tenant-id.txt and tenant.properties exist before start
 * decides whether the host begins untenanted or tenanted. Otherwise the trigger resource reads the
 * files later and the host accepts the tenant asynchronously, which awaitTenant polls for. Each
 * test stops its host and clears the context path afterwards, so no test's setting reaches the
 * next.
 */
package com.atlassian.plugins.landlord;

import com.atlassian.plugins.host.Host;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LandlordHostTest
{
    @TempDir
    Path studioHome;

    private Host host;

    @AfterEach
    void stopHost() throws Exception
    {
        host.stop();
        System.clearProperty("host.contextPath");
    }

    @Test
    void untenantedHostIsTenantedByTrigger() throws Exception
    {
        start();
        HttpResponse<String> tenant = send("GET", "/rest/landlord/1.0/tenant", "application/json");
        // Untenanted: the tenant resource answers 204, with the X-ATENANT-ID header reading
        // untenanted.
        assertEquals(204, tenant.statusCode());
        assertEquals("untenanted", tenant.headers().firstValue("X-ATENANT-ID").orElse(null));
        // Other servlet paths answer 510 while there is no tenant.
        assertEquals(510, send("GET", "/plugins/servlet/anything", "text/html").statusCode());

        // Without a tenant file the trigger changes nothing.
        assertEquals(200, send("POST", "/rest/landlord/1.0/trigger", "application/json").statusCode());
        assertEquals(204, send("GET", "/rest/landlord/1.0/tenant", "application/json").statusCode());

        writeTenantFiles();
        HttpResponse<String> triggered = send("POST", "/rest/landlord/1.0/trigger", "application/json");
        assertEquals(200, triggered.statusCode());
        assertEquals("The host has been triggered", triggered.body());
        // The trigger answers 200 before the tenant has been accepted, so the test polls instead
        // of reading the tenant at once.
        HttpResponse<String> tenanted = awaitTenant();
        assertEquals("{\"tenantId\":\"tenant.example.com/wiki\"}", tenanted.body());
        assertTrue(send("GET", "/rest/landlord/1.0/tenant", "application/xml").body()
                .contains("<tenant><tenantId>tenant.example.com/wiki</tenantId></tenant>"));

        HttpResponse<String> other = send("GET", "/plugins/servlet/anything", "text/html");
        // Once tenanted, other paths reach the host as usual, giving 404 for an unknown servlet,
        // and they carry the tenant ID header.
        assertEquals(404, other.statusCode());
        assertEquals("tenant.example.com/wiki", other.headers().firstValue("X-ATENANT-ID").orElse(null));

        HttpResponse<String> again = send("POST", "/rest/landlord/1.0/trigger", "application/json");
        // A second trigger while a tenant is in place answers 409.
        assertEquals(409, again.statusCode());
        assertEquals("Only 1 tenant is currently supported", again.body());
    }

    @Test
    void hostWithTenantFileIsTenantedAtStartAndHealthy() throws Exception
    {
        writeTenantFiles();
        start();
        HttpResponse<String> tenant = send("GET", "/rest/landlord/1.0/tenant", "application/json");
        assertEquals(200, tenant.statusCode());
        assertEquals("{\"tenantId\":\"tenant.example.com/wiki\"}", tenant.body());
        assertTrue(send("GET", "/healthcheck", "application/json").body()
                .contains("\"healthy\":true,\"description\":\"Landlord is tenanted ergo it's healthy\""));
    }

    @Test
    void landlordUrlsPassUnderAContextPath() throws Exception
    {
        // Must be set before start; stopHost clears it again.
        System.setProperty("host.contextPath", "/wiki");
        start();
        assertEquals(204, send("GET", "/rest/landlord/1.0/tenant", "application/json").statusCode());
        // Under /wiki, only the landlord's own resources pass while untenanted. Another REST path
        // and a servlet path that merely contains landlord still get 510.
        assertEquals(510, send("GET", "/rest/landlord/1.0/other", "application/json").statusCode());
        assertEquals(510, send("GET", "/plugins/servlet/landlord/1.0/trigger", "text/html").statusCode());
    }

    private void start() throws Exception
    {
        System.setProperty("host.port", "0");
        System.setProperty("studio.home", studioHome.toString());
        host = new Host();
        host.start();
    }

    private void writeTenantFiles() throws Exception
    {
        Files.writeString(studioHome.resolve("tenant-id.txt"), "https://tenant.example.com/wiki\n");
        Files.writeString(studioHome.resolve("tenant.properties"), "region=eu\n");
    }

    private HttpResponse<String> awaitTenant() throws Exception
    {
        // Up to 100 polls 50 ms apart, about five seconds, before the test fails.
        for (int i = 0; i < 100; i++)
        {
            HttpResponse<String> tenant = send("GET", "/rest/landlord/1.0/tenant", "application/json");
            if (tenant.statusCode() == 200)
            {
                return tenant;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The host did not accept the tenant");
    }

    private HttpResponse<String> send(String method, String path, String accept) throws Exception
    {
        // The Accept header picks JSON or XML from the tenant resource, and the path is appended
        // to a base URL that already includes any context path.
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).header("Accept", accept)
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
