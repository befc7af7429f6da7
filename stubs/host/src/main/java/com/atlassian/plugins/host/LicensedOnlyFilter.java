// Stand-in for the host product's licence check on REST resources: the stand-in host has no licence, so every
// @LicensedOnly resource is refused.
package com.atlassian.plugins.host;

import com.atlassian.plugins.rest.api.security.annotation.LicensedOnly;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class LicensedOnlyFilter implements ContainerRequestFilter
{
    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext request)
    {
        if (resourceInfo.getResourceMethod().isAnnotationPresent(LicensedOnly.class)
                || resourceInfo.getResourceClass().isAnnotationPresent(LicensedOnly.class))
        {
            request.abortWith(Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN_TYPE)
                    .entity("This resource needs a licensed host; this host has no licence").build());
        }
    }
}
