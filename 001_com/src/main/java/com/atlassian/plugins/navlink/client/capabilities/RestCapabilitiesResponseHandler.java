/*
 * Turns the response to a remote application's capabilities request into a list of applications
 * with their capabilities, as an application-link response handler. A 200 response body is parsed
 * by Jackson as a JSON array of entities, and each entity is copied into an
 * ApplicationWithCapabilities. Any other status, or a request that needs credentials, gives an
 * empty list. A body that cannot be parsed is raised as a ResponseException.
 */
package com.atlassian.plugins.navlink.client.capabilities;

import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilities;
import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilitiesEntity;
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

public class RestCapabilitiesResponseHandler implements ApplicationLinkResponseHandler<List<ApplicationWithCapabilities>>
{
    private static final Logger log = LoggerFactory.getLogger(RestCapabilitiesResponseHandler.class);

    /**
     * Used only to name the link in debug log messages.
     */
    private final String applicationName;

    public RestCapabilitiesResponseHandler(String applicationName)
    {
        this.applicationName = applicationName;
    }

    /**
     * An empty list is returned instead of asking for credentials, so the caller gets no
     * capabilities for this link.
     */
    public List<ApplicationWithCapabilities> credentialsRequired(final Response response) throws ResponseException
    {
        log.debug("Capabilities API is only supported on trusted apps and 2LO connections. Skipping link for: {}",
            applicationName);

        return Collections.emptyList();
    }

    public List<ApplicationWithCapabilities> handle(final Response response) throws ResponseException
    {
        // Only exactly 200 counts as success; any other code, even another 2xx such as 204, gives
        // an empty list.
        if (response.getStatusCode() != 200)
        {
            log.debug("Got non-successful response \"{}\" from capabilities request from: {}", response.getStatusText(),
                applicationName);

            return Collections.emptyList();
        }

        final ObjectMapper mapper = new ObjectMapper();
        final String responseBody = response.getResponseBodyAsString();

        // The element type is passed explicitly because generics are erased at runtime; without it
        // Jackson would build maps instead of entities.
        final CollectionType expectedType = TypeFactory.defaultInstance().constructCollectionType(List.class, ApplicationWithCapabilitiesEntity.class);
        final List<ApplicationWithCapabilitiesEntity> entities;

        try
        {
            entities = mapper.readValue(responseBody, expectedType);
        }
        catch (IOException ioe)
        {
            // The raw body goes into the exception message so a malformed reply can be seen where
            // the exception is reported.
            throw new ResponseException("Could not parse response: " + responseBody, ioe);
        }

        final List<ApplicationWithCapabilities> result = Lists.newArrayList();

        // An empty JSON array gives an empty mutable result list.
        for (ApplicationWithCapabilitiesEntity entity : entities)
        {
            result.add(new ApplicationWithCapabilities(entity.getId(), entity.getName(), entity.getType(), entity.getCapabilities()));
        }

        return result;
    }
}
