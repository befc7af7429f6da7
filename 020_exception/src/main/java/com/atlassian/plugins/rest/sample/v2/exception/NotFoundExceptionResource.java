/*
 * JAX-RS resource whose GET handler always throws NotFoundException, which carries a 404 status,
 * for each request to the notFoundException path.
 */
package com.atlassian.plugins.rest.sample.v2.exception;

import com.atlassian.plugins.rest.api.security.annotation.UnrestrictedAccess;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * A example resource that throws an exception.
 *
 */
@Path("notFoundException")
public class NotFoundExceptionResource {

    @GET
    @Produces ({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @UnrestrictedAccess
    public String throwNotFoundException() {
        // No String is ever returned, so the declared XML and JSON types never format a body here.
        throw new NotFoundException();
    }
}
