/*
 * REST resource that, on an anonymous-allowed GET, deletes every link the injected mutating
 * service returns and then answers 200 OK.
 */
package it.com.tormevex.plugins.navlink.rest.applinks;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * Deletes every existing application link.
 */
@AnonymousAllowed
@Path("cleanup")
public class CleanupResource
{
    private final MutatingApplicationLinkService linkService;

    public CleanupResource(final MutatingApplicationLinkService linkService)
    {this.linkService = linkService;}

    @GET
    public Response execute()
    {
        // A snapshot is iterated so that deleting links does not change the sequence being walked.
        for (ApplicationLink link : ImmutableList.copyOf(linkService.getApplicationLinks()))
        {
            linkService.deleteApplicationLink(link);
        }
        return Response.ok().build();
    }
}
