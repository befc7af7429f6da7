/*
 * Tests RestNavigationClient, which fetches navigation links from an application that advertises
 * the navigation capability. An application without that capability must yield an empty set. When
 * the application has it, a RuntimeException or IOException from the HTTP request factory must
 * also yield an empty, non-null set, and a successful request must return the factory's own set.
 * The request factory is a mock, so the response handler built by the client never runs.
 */
package com.atlassian.plugins.navlink.consumer.menu.client.navigation;

import com.atlassian.plugins.navlink.consumer.http.HttpRequestFactory;
import com.atlassian.plugins.navlink.producer.capabilities.ApplicationWithCapabilities;
import com.atlassian.plugins.navlink.producer.navigation.NavigationLink;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.ResponseHandler;
import org.junit.Test;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class RestNavigationClientTest
{
    /**
     * Carries only the navigation capability, so every test except noNavigationCapability has an
     * endpoint for the client to call.
     */
    private final ApplicationWithCapabilities applicationWithCapabilities = ApplicationWithCapabilitiesCreator.createWithNavigationCapability();

    private final HttpRequestFactory httpRequestFactory = mock( HttpRequestFactory.class );
    private final NavigationClient client = new RestNavigationClient( httpRequestFactory );

    @Test
    public void noNavigationCapability() {
        // create() gives an empty capability map, so there is no navigation endpoint to request
        // and the result must still be a non-null empty set.
        final Set<NavigationLink> result = client.getNavigationLinks(ApplicationWithCapabilitiesCreator.create());

        assertNotNull(result);
        assertTrue(result.isEmpty());
    }

    @Test
    public void handleRuntimeException() throws IOException
    {
        // anyString matches whatever URL the client builds from the capability, so these tests do
        // not depend on how that URL is put together.
        when( httpRequestFactory.executeGetRequest( anyString(), any( ResponseHandler.class ) ) )
                .thenThrow( new RuntimeException( "catch me if you can" ) );

        final Set<NavigationLink> result = client.getNavigationLinks( applicationWithCapabilities );

        assertNotNull(result);
        assertTrue(result.isEmpty());
    }

    @Test
    public void handleIOException() throws IOException
    {
        when( httpRequestFactory.executeGetRequest( anyString(), any( ResponseHandler.class ) ) )
                .thenThrow( new IOException( "catch me if you can" ) );

        final Set<NavigationLink> result = client.getNavigationLinks( applicationWithCapabilities );

        assertNotNull(result);
        assertTrue(result.isEmpty());
    }

    @Test
    public void returnListFromHandler() throws Exception
    {
        final Set<NavigationLink> resultFromHandler = new HashSet<NavigationLink>();

        when(httpRequestFactory.executeGetRequest(anyString(), any(ResponseHandler.class)))
                .thenReturn(resultFromHandler);

        final Set<NavigationLink> result = client.getNavigationLinks(applicationWithCapabilities);

        assertNotNull(result);
        // sameInstance shows the set is returned as is, without copying or filtering.
        assertThat(result, is(sameInstance(resultFromHandler)));
    }
}
