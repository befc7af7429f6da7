/*
 * REST endpoint, open to anonymous callers, that publishes as JSON every application and its
 * capabilities as returned by CapabilityService. It takes no parameters and does not filter the
 * data: the service's map is turned straight into a list.
 */
package com.atlassian.plugins.navlink.provider.rest.capabilities;

import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilitiesEntity;
import com.atlassian.plugins.navlink.provider.services.capabilities.CapabilityService;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes capabilities.
 */
@Path("/")
@AnonymousAllowed
public class CapabilitiesResource {
    private static final Logger log = LoggerFactory.getLogger(CapabilitiesResource.class);

    private final CapabilityService capabilityService;

    public CapabilitiesResource(final CapabilityService capabilityService) {
        this.capabilityService = capabilityService;
    }

    @GET
    @Consumes("application/json")
    @Produces("application/json")
    public Response getCapabilities() {
        final Map<String, ApplicationWithCapabilitiesEntity> applicationsWithCapabilities = capabilityService.getApplicationsWithCapabilities();
        // Only the map's values are sent, copied into a list so the JSON is an array. The keys are
        // dropped, and the order follows the map's value iteration.
        return Response.ok(new ArrayList<ApplicationWithCapabilitiesEntity>(applicationsWithCapabilities.values())).build();
    }
}
