/*
 * Checks the REST capabilities client against a live server whose address comes from the "baseurl"
 * system property. Before each test, setup builds a real request factory and a
 * RestCapabilitiesClient, and gives the mocked application link that address as its RPC URL. The
 * test fetches the server's set of applications with capabilities and checks the expected entries
 * by type.
 */
package it.com.tormevex.plugins.navlink.client.confluence;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.plugins.navlink.consumer.http.CachingHttpClientFactory;
import com.atlassian.plugins.navlink.consumer.http.HttpRequestFactory;
import com.atlassian.plugins.navlink.consumer.http.HttpRequestFactoryImpl;
import com.atlassian.plugins.navlink.consumer.http.UserAgentProperty;
import com.atlassian.plugins.navlink.consumer.menu.client.capabilities.CapabilityKey;
import com.atlassian.plugins.navlink.consumer.menu.client.capabilities.RestCapabilitiesClient;
import com.atlassian.plugins.navlink.producer.capabilities.ApplicationWithCapabilities;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.net.URI;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.when;

/**
 * The CapabilitiesClientIntegrationTest runs against a running Confluence instance
 *
 */
public class CapabilitiesClientIntegrationTest {

    /**
     * Falls back to the local default when the "baseurl" property is unset. The navigation URL
     * assertion is built from this same value, so both must name one instance.
     */
    private static final String BASE_URL = System.getProperty("baseurl", "http://localhost:1990/confluence");

    @Mock
    private ApplicationLink applicationLink;

    /**
     * Left unstubbed, so any call on it returns Mockito's default answer.
     */
    @Mock
    private UserAgentProperty userAgentProperty;

    private RestCapabilitiesClient client;

    @Before
    public void setup() throws Exception {
        MockitoAnnotations.initMocks(this);
        // Each run gets a new random id; only the RPC URL below ties the link to the server.
        when(applicationLink.getId()).thenReturn(new ApplicationId(UUID.randomUUID().toString()));
        when(applicationLink.getRpcUrl()).thenReturn(URI.create(BASE_URL));
        CachingHttpClientFactory clientFactory = new CachingHttpClientFactory();

        HttpRequestFactory requestFactory = new HttpRequestFactoryImpl(clientFactory, userAgentProperty);
        client = new RestCapabilitiesClient(requestFactory);
    }
    @Test
    public void testCapabilities() throws IOException, ResponseException, CredentialsRequiredException {

        // Makes a real HTTP call; network or response failures surface as the declared exceptions
        // and fail the test.
        final Set<ApplicationWithCapabilities> entities = client.getApplications(applicationLink);

        // Two seed entities; one for Confluence and one for the fictional "Farming" application
        assertEquals(2, entities.size());

        final ApplicationWithCapabilities confluenceEntity = findByType(entities, "Confluence");
        assertEquals("Confluence", confluenceEntity.getType());
        assertTrue("should have nav capability", confluenceEntity.hasCapability(CapabilityKey.NAVIGATION));
        // With the default base URL, the expected value is that URL followed by
        // "/rest/navigation/1.0".
        assertEquals(BASE_URL + "/rest/navigation/1.0", confluenceEntity.getCapabilityUrl(CapabilityKey.NAVIGATION));

        final ApplicationWithCapabilities farmingEntity = findByType(entities, "farming");
        assertEquals("farming", farmingEntity.getType());
    }

    /**
     * Scans in iteration order and returns the first exact, case-sensitive type match. With no
     * match, fail throws an AssertionError that lists the items, so the trailing return is never
     * reached.
     */
    private ApplicationWithCapabilities findByType(@Nonnull final Iterable<ApplicationWithCapabilities> entities,
                                                   @Nonnull final String type) {
        for (ApplicationWithCapabilities entity : entities) {
            if (type.equals(entity.getType())) {
                return entity;
            }
        }
        fail("No application with capabilities and type '" + type + "' found. Items: " + entities.toString());
        return null;
    }
}
