/*
 * Fetches a remote application's navigation links over its application link and turns the JSON
 * answers into maps keyed by menu. Either constructor ends with a base navigation URL and an
 * authenticated request factory. Each public getter appends its own path to that URL and passes a
 * Jackson type reference to the shared get helper, which sends the GET, checks the status and
 * parses the body. getVisibleNavigationLinkKeys returns the parsed map as is. getNavigationLinks
 * rewraps each parsed entity with the caller's application type.
 */
package com.atlassian.plugins.navlink.client.navigation;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.plugins.navlink.client.capabilities.CapabilityKey;
import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilities;
import com.atlassian.plugins.navlink.entities.navigation.MenuItemKey;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLink;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLinkEntity;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLinkId;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the "visible" and "items" answers of a remote application's Navigation REST API, through an application
 * link.
 */
public class RestNavigationClient implements NavigationClient
{
    private static final Logger log = LoggerFactory.getLogger(RestNavigationClient.class);

    /**
     * Paths are appended directly, so a URL ending in "/rest/navigation/1.0" is asked at
     * "/rest/navigation/1.0/visible" and "/rest/navigation/1.0/items".
     */
    private final String navigationUrl;
    /**
     * Creates requests that carry the application link's authentication; with the URL it is the
     * only state, shared by both getters.
     */
    private final ApplicationLinkRequestFactory applicationLinkRequestFactory;

    /**
     * For the navigation capability of the application, through the application link it was found by.
     */
    public RestNavigationClient(ApplicationWithCapabilities application, ApplicationLinkService applicationLinkService)
    {
        // Uses the URL the application publishes for its navigation capability and the
        // authenticated factory of the application link it was found through.
        this(application.getCapabilityUrl(CapabilityKey.NAVIGATION), requestFactoryFor(application, applicationLinkService));
    }

    /**
     * @param navigationUrl the URL of the remote Navigation REST API
     */
    public RestNavigationClient(String navigationUrl, ApplicationLinkRequestFactory applicationLinkRequestFactory)
    {
        this.navigationUrl = navigationUrl;
        this.applicationLinkRequestFactory = applicationLinkRequestFactory;
    }

    private static ApplicationLinkRequestFactory requestFactoryFor(ApplicationWithCapabilities application,
                                                                   ApplicationLinkService applicationLinkService)
    {
        try
        {
            return applicationLinkService.getApplicationLink(new ApplicationId(application.getApplicationLinkId()))
                    .createAuthenticatedRequestFactory();
        }
        catch (TypeNotInstalledException e)
        {
            // A missing link type makes construction fail with an unchecked exception, so no
            // client exists that cannot send.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<MenuItemKey, Collection<NavigationLinkId>> getVisibleNavigationLinkKeys()
    {
        // The body maps each menu key to an array of link ID strings, e.g.
        // {"home":["home-dashboard"]}.
        Map<MenuItemKey, List<NavigationLinkId>> visible = get("/visible",
                new TypeReference<Map<MenuItemKey, List<NavigationLinkId>>>() {});
        // Copying into a new map widens the List values to the Collection type the interface
        // returns; an empty map from a failed fetch copies to an empty map.
        return new HashMap<MenuItemKey, Collection<NavigationLinkId>>(visible);
    }

    @Override
    public Map<String, Collection<NavigationLink>> getNavigationLinks(String applicationType)
    {
        Map<MenuItemKey, List<NavigationLinkEntity>> items = get("/items",
                new TypeReference<Map<MenuItemKey, List<NavigationLinkEntity>>>() {});
        Map<String, Collection<NavigationLink>> result = new HashMap<String, Collection<NavigationLink>>();
        for (Map.Entry<MenuItemKey, List<NavigationLinkEntity>> entry : items.entrySet())
        {
            Collection<NavigationLink> navigationLinks = new ArrayList<NavigationLink>();
            for (NavigationLinkEntity entity : entry.getValue())
            {
                // Each link is tagged with the caller's application type, which the remote answer
                // does not carry.
                navigationLinks.add(new NavigationLink(entity, applicationType));
            }
            // Keys become the menu's plain string, so {"home":[A, B]} fetched for type "wiki"
            // becomes "home" mapped to A and B, each tagged "wiki".
            result.put(entry.getKey().get(), navigationLinks);
        }
        return result;
    }

    /**
     * Credential and response errors give an empty map, so one bad application adds nothing instead of failing the
     * caller.
     */
    private <T> Map<MenuItemKey, T> get(String path, final TypeReference<Map<MenuItemKey, T>> expectedType)
    {
        ApplicationLinkRequest request;
        try
        {
            // Throws before anything is sent when the link can only act for a user who has
            // authorised it.
            request = applicationLinkRequestFactory.createRequest(Request.MethodType.GET, navigationUrl + path);
        }
        catch (CredentialsRequiredException e)
        {
            log.error("Application Link requires credentials, expected trusted or 2LO link: " + e.getMessage());
            return Collections.emptyMap();
        }
        request.addHeader("Accept", "application/json");
        request.addHeader("Content-Type", "application/json");
        try
        {
            return request.execute(new ApplicationLinkResponseHandler<Map<MenuItemKey, T>>()
            {
                @Override
                public Map<MenuItemKey, T> credentialsRequired(Response response)
                {
                    log.debug("Navigation API asked for credentials at {}", navigationUrl);
                    return Collections.emptyMap();
                }

                @Override
                public Map<MenuItemKey, T> handle(Response response) throws ResponseException
                {
                    // Any status other than 200, such as the 404 from a URL that is no
                    // application, gives no links rather than an error.
                    if (response.getStatusCode() != 200)
                    {
                        log.debug("Got non-successful response \"{}\" from {}", response.getStatusText(), navigationUrl + path);
                        return Collections.emptyMap();
                    }
                    String responseBody = response.getResponseBodyAsString();
                    try
                    {
                        // The type reference keeps the generic map type that a plain class literal
                        // would lose to erasure.
                        return new ObjectMapper().readValue(responseBody, expectedType);
                    }
                    catch (IOException e)
                    {
                        // A parse failure leaves the handler as the one checked type it may throw,
                        // so it ends in the catch below like other response errors.
                        throw new ResponseException("Could not parse response: " + responseBody, e);
                    }
                }
            });
        }
        catch (ResponseException e)
        {
            log.error("Error processing response to navigation request: " + e.getMessage());
            return Collections.emptyMap();
        }
    }
}
