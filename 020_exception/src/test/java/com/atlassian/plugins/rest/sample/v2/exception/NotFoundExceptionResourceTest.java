/*
 * Starts one Host for the whole class, then checks the not-found sample resource over HTTP through
 * the base URL that the host reports. A POST must be refused with 405 and an Allow header naming
 * GET, which shows the path is mapped. Only then is a 404 for GET, with either a JSON or an XML
 * Accept header, taken as the resource's own answer.
 */
package com.atlassian.plugins.rest.sample.v2.exception;

import com.atlassian.plugins.host.Host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NotFoundExceptionResourceTest
{
    private static Host host;

    @BeforeAll
    static void startHost() throws Exception
    {
        // The property is set before the Host is built; its value 0 asks for port 0, and the real
        // address is read back through getBaseUrl.
        System.setProperty("host.port", "0");
        host = new Host();
        host.start();
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        // Runs once after all tests, because the host is static and shared.
        host.stop();
    }

    @Test
    void answersNotFoundForJsonAndXml() throws Exception
    {
        // The resource is there: another method on its path is refused, not unknown.
        HttpRequest post = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/exception/1.0/notFoundException"))
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> refused = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString());
        assertEquals(405, refused.statusCode());
        // orElse("") turns a missing Allow header into a failed assertion instead of an exception.
        assertTrue(refused.headers().firstValue("Allow").orElse("").contains("GET"));
        // The 404 is expected whichever of the two media types is asked for.
        for (String accept : new String[]{"application/json", "application/xml"})
        {
            HttpRequest request = HttpRequest.newBuilder(
                    URI.create(host.getBaseUrl() + "/rest/exception/1.0/notFoundException"))
                    .header("Accept", accept).build();
            assertEquals(404, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        }
    }
}
