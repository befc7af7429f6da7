/*
 * Unit tests for the REST resource that publishes capabilities, with a mocked capability service
 * feeding it. They check that the response body is a list made from the service's map values, and
 * that the response carries exactly one Cache-Control header with a max age of 600 seconds.
 */
package com.atlassian.plugins.navlink.producer.capabilities.rest;

import com.atlassian.plugins.navlink.producer.capabilities.services.CapabilityService;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.junit.Test;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class CapabilitiesResourceTest {

    /**
     * JUnit builds a new test-class instance for each test method, so each test gets a fresh mock
     * and a fresh resource wired to it.
     */
    private final CapabilityService capabilityServiceMock = mock(CapabilityService.class);
    private final CapabilitiesResource resource = new CapabilitiesResource(capabilityServiceMock);

    @Test
    public void getCapabilities() {
        final ApplicationWithCapabilitiesEntity applicationWithCapabilitiesEntity = new ApplicationWithCapabilitiesEntity();
        // The map key is arbitrary and is never asserted on. The test only expects the map's value
        // to appear in the returned list.
        when(capabilityServiceMock.getApplicationsWithCapabilities())
                .thenReturn(Collections.singletonMap("some-string", applicationWithCapabilitiesEntity));

        final Response response = resource.getCapabilities();

        assertNotNull(response);
        assertThat(response.getEntity(), instanceOf(List.class));

        // The cast is unchecked. The instanceOf assertion above fails the test first if the body
        // is not a list.
        final List<ApplicationWithCapabilitiesEntity> entityList = (List<ApplicationWithCapabilitiesEntity>) response.getEntity();

        assertThat(entityList, hasItem(applicationWithCapabilitiesEntity));
    }

    @Test
    public void getCapabilitiesSetsMaxAgeCacheControl() {
        // The service is not stubbed here, so the Mockito mock returns an empty map. The cache
        // header is therefore expected even when there are no capabilities.
        final Response response = resource.getCapabilities();

        final MultivaluedMap<String, Object> metadata = response.getMetadata();
        assertNotNull(metadata);

        final List<Object> cacheControlValues = metadata.get(HttpHeaders.CACHE_CONTROL);
        assertNotNull(cacheControlValues);
        assertThat(cacheControlValues.size(), is(1));

        final Object cacheControlObject = cacheControlValues.get(0);
        assertThat(cacheControlObject, instanceOf(CacheControl.class));

        // CacheControl max-age is in seconds, so 600 is ten minutes.
        assertThat(((CacheControl) cacheControlObject).getMaxAge(), is(600));
    }
}
