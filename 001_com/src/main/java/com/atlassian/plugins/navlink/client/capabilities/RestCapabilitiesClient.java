/*
 * Fetches the capabilities of the application behind one application link with an authenticated
 * GET and turns the JSON reply into ApplicationWithCapabilities values tagged with that link's id.
 * Failures become empty lists: credentials needed to build the request, a credentials-required
 * reply, a non-200 status, or an unparsable body, which the handler raises as ResponseException
 * and getApplications catches. The nested handler keeps the link only to name it in logs and to
 * stamp its id on each result.
 */
package com.atlassian.plugins.navlink.client.capabilities;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilities;
import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilitiesEntity;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.CollectionType;
import org.codehaus.jackson.map.type.TypeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accesses an Atlassian Application Capabilities Rest API, retrieving the capabilities available on an application.
 */
public class RestCapabilitiesClient implements CapabilitiesClient
{
    private final ApplicationLinkRequestFactory applicationLinkRequestFactory;
    private final static Logger log = LoggerFactory.getLogger(RestCapabilitiesClient.class);
    private final ResponseHandler responseHandler;

    public RestCapabilitiesClient(ApplicationLink applicationLink)
    {
        // Each client is bound to one link; callers create a new client per link.
        this.applicationLinkRequestFactory = applicationLink.createAuthenticatedRequestFactory();
        this.responseHandler = new ResponseHandler(applicationLink);
    }


    @Override
    public List<ApplicationWithCapabilities> getApplications()
    {
        ApplicationLinkRequest request;
        try
        {
            // A factory that needs user credentials throws here, and the link is skipped with an
            // empty list instead of failing the caller.
            request = applicationLinkRequestFactory.createRequest(Request.MethodType.GET, "/rest/capabilities/latest/");
        }
        catch (CredentialsRequiredException e)
        {
            log.error("Application Link requires credentials, expected trusted or 2LO link: " + e.getMessage());
            log.debug("Stacktrace: ", e);
            return Collections.emptyList();
        }
        // The JSON headers ensure the body can be read by the Jackson mapper in the handler.
        request.addHeader("Accept", "application/json");
        request.addHeader("Content-Type", "application/json");
        try
        {
            return request.execute(responseHandler);
        }
        catch (ResponseException e)
        {
            log.error("Error processing response to capabilities request: " + e.getMessage());
            log.debug("Stacktrace: ", e);
            return Collections.emptyList();
        }

    }

    private static class ResponseHandler implements ApplicationLinkResponseHandler<List<ApplicationWithCapabilities>>
    {
        private static final Logger log = LoggerFactory.getLogger(ResponseHandler.class);
        private final ApplicationLink applicationLink;

        public ResponseHandler(ApplicationLink applicationLink)
        {
            this.applicationLink = applicationLink;
        }

        @Override
        public List<ApplicationWithCapabilities> credentialsRequired(Response response) throws ResponseException
        {
            // Called when the remote side asks for user credentials; the link then yields no
            // applications.
            log.debug("Capabilities API is only supported on trusted apps and 2LO connections. " +
                    "Skipping link for: {}", applicationLink.getName());
            return Collections.emptyList();
        }

        @Override
        public List<ApplicationWithCapabilities> handle(Response response) throws ResponseException
        {
            // Anything other than exactly 200, including other 2xx codes, counts as no data.
            if (response.getStatusCode() != 200)
            {
                log.debug("Got non-successful response \"{}\" from capabilities request from: {}",
                        response.getStatusText(), applicationLink.getName());
                return Collections.emptyList();
            }
            final ObjectMapper mapper = new ObjectMapper();
            final String responseBody = response.getResponseBodyAsString();
            final CollectionType expectedType = TypeFactory.defaultInstance().constructCollectionType
                    (List.class, ApplicationWithCapabilitiesEntity.class);
            final List<ApplicationWithCapabilitiesEntity> entities;
            try
            {
                entities = mapper.readValue(responseBody, expectedType);
            }
            catch (IOException e)
            {
                // Wrapped so the ResponseException handler in getApplications logs it and returns
                // an empty list; the message carries the whole body.
                throw new ResponseException("Could not parse response: " + responseBody, e);
            }

            final List<ApplicationWithCapabilities> result = Lists.newArrayList();
            for (ApplicationWithCapabilitiesEntity entity : entities)
            {
                // Each entity gets the local link id, which later code uses to find the
                // application link again; a reply listing two applications yields two results
                // sharing one link id.
                result.add(new ApplicationWithCapabilities(applicationLink.getId().toString(), entity.getId(),
                        entity.getName(), entity.getType(), entity.getCapabilities()));
            }
            return result;
        }
    }
}
