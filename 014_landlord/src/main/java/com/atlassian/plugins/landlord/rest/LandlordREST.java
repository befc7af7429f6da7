/*
 * Exposes two anonymous HTTP endpoints. A GET reports the current tenant id once PluginState says
 * the plugin system is ready. A POST adds the local host name to the non-proxy host list and then
 * starts an asynchronous tenant load through LandlordService.
 */
package com.atlassian.plugins.landlord.rest;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.plugins.landlord.service.LandlordService;
import com.atlassian.plugins.landlord.service.PluginState;
import com.atlassian.plugins.landlord.service.ProxyMaintainer;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
public class LandlordREST
{
    private final LandlordService landlordService;
    private final PluginState pluginState;

    public LandlordREST(LandlordService landlordService, PluginState pluginState)
    {
        this.landlordService = landlordService;
        this.pluginState = pluginState;
    }

    @GET
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    @Path("/tenant")
    public Response getTenantResponse()
    {
        // Until the plugin system is ready, the tenant is not queried at all; the caller gets 202
        // with a plain message and can poll again.
        if (pluginState.pluginSystemReady())
        {
            String tenantID = landlordService.getTenantID();
            // A null id means no tenant has been accepted yet.
            if (tenantID != null)
            {
                return Response.ok(new TenantModel(tenantID)).build();
            }

            // 204 No Content.
            return Response.noContent().build();
        }
        else
        {
            return Response.status(Response.Status.ACCEPTED).entity("The host is still starting").build();
        }
    }

    @POST
    @AnonymousAllowed
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    @Path("/trigger")
    @XsrfProtectionExcluded
    public Response postTenantAvailable()
    {
        try
        {
            // Proxy setup runs first, so if it throws, no tenant load is started.
            ProxyMaintainer.setupProxy();
            landlordService.loadTenant(true);
            return Response.status(Response.Status.OK).entity("The host has been triggered").build();
        }
        catch (IllegalStateException e)
        {
            // An IllegalStateException from either step becomes 409 with the exception's message;
            // other exceptions are not caught here.
            return Response.status(Response.Status.CONFLICT).entity(e.getMessage()).build();
        }
    }
}
