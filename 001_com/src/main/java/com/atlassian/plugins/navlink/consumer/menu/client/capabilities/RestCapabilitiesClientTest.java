/*
 * Tests RestCapabilitiesClient, which asks an application link for its capabilities over HTTP. It
 * checks that the GET goes to the link's RPC URL with the capabilities REST path appended.
 * Whatever the request factory returns must come back unchanged. A RuntimeException or IOException
 * from the request must become an empty, non-null set instead of propagating.
 */
package com.atlassian.plugins.navlink.consumer.menu.client.capabilities;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.plugins.navlink.consumer.http.HttpRequestFactory;
import com.atlassian.plugins.navlink.producer.capabilities.ApplicationWithCapabilities;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.ResponseHandler;
import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class RestCapabilitiesClientTest
{
    private static final String RPC_URL = "http://example.com/rest/endpoint";
    private static final String REST_ENDPOINT = "/rest/capabilities/latest/";

    private final HttpRequestFactory httpRequestFactoryMock = mock(HttpRequestFactory.class);

    private final ApplicationLink applicationLinkMock = mock(ApplicationLink.class);

    private final RestCapabilitiesClient client = new RestCapabilitiesClient(httpRequestFactoryMock);

    @Before
    public void setUp()
    {
        when(applicationLinkMock.getRpcUrl()).thenReturn(URI.create(RPC_URL));
    }

    @Test
    public void callCorrectEndpoint() throws Exception
    {
        client.getApplications(applicationLinkMock);

        // eq on the full string pins the exact URL, so any change in how the client joins the base
        // URL and the path breaks this test.
        verify(httpRequestFactoryMock).executeGetRequest(eq(RPC_URL + REST_ENDPOINT), any(ResponseHandler.class));
    }

    @Test
    public void returnListFromHandler() throws Exception
    {
        final Set<ApplicationWithCapabilities> resultFromHandler = new HashSet<ApplicationWithCapabilities>();

        // The stub skips the real response handler, so this test covers only how the factory's
        // result is passed back, not how a response body is read.
        when(httpRequestFactoryMock.executeGetRequest(anyString(), any(ResponseHandler.class)))
                .thenReturn(resultFromHandler);

        final Set<ApplicationWithCapabilities> result = client.getApplications(applicationLinkMock);

        assertNotNull(result);
        // sameInstance rules out the client copying, wrapping or filtering the set.
        assertThat(result, is(sameInstance(resultFromHandler)));
    }

    @Test
    public void handleRuntimeException() throws IOException
    {
        // Both failure tests expect the error to be swallowed. No exception escapes
        // getApplications, and callers get an empty set they can iterate without null checks.
        when(httpRequestFactoryMock.executeGetRequest(anyString(), any(ResponseHandler.class)))
                .thenThrow(new RuntimeException());

        final Set<ApplicationWithCapabilities> result = client.getApplications(applicationLinkMock);

        assertNotNull(result);
        assertTrue(result.isEmpty());
    }

    @Test
    public void handleIOException() throws IOException
    {
        when(httpRequestFactoryMock.executeGetRequest(anyString(), any(ResponseHandler.class)))
                .thenThrow(new IOException());

        final Set<ApplicationWithCapabilities> result = client.getApplications(applicationLinkMock);

        assertNotNull(result);
        assertTrue(result.isEmpty());
    }
}
