// Stand-in for the host product's application links: links to other applications from a setting; requests through
// a link are real HTTP requests to the linked base URL, made with the current user's own credentials.
package com.atlassian.plugins.host;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.event.ApplicationLinkDeletedEvent;
import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.http.HttpStatus;

public class HostApplicationLinks implements MutatingApplicationLinkService
{
    private final List<ApplicationLink> links = new CopyOnWriteArrayList<>();
    private final Users users;
    private final EventPublisher eventPublisher;
    private final HttpClient httpClient = HttpClient.newHttpClient();

    /** @param setting comma-separated links, each "name=base URL" */
    public HostApplicationLinks(String setting, Users users, EventPublisher eventPublisher)
    {
        this.users = users;
        this.eventPublisher = eventPublisher;
        // Links exist only as parsed from the setting, less any deletions made in memory. Nothing
        // is stored, so a restart brings deleted links back, whereas the real application links
        // service keeps links in the product's storage.
        for (String link : setting.split(","))
        {
            int equals = link.indexOf('=');
            if (equals > 0)
            {
                links.add(new Link(link.substring(0, equals).trim(), URI.create(link.substring(equals + 1).trim())));
            }
        }
    }

    /** An application's ID: the same for the same base URL, so that each side knows the other's. */
    static ApplicationId idOf(URI baseUrl)
    {
        return new ApplicationId(UUID.nameUUIDFromBytes(baseUrl.toString().getBytes(StandardCharsets.UTF_8)).toString());
    }

    static InternalHostApplication thisApplication(String name, String type, URI baseUrl)
    {
        return new InternalHostApplication()
        {
            @Override
            public ApplicationId getId()
            {
                return idOf(baseUrl);
            }

            @Override
            public String getName()
            {
                return name;
            }

            @Override
            public String getType()
            {
                return type;
            }

            @Override
            public URI getBaseUrl()
            {
                return baseUrl;
            }
        };
    }

    @Override
    public Iterable<ApplicationLink> getApplicationLinks()
    {
        return new ArrayList<>(links);
    }

    @Override
    public ApplicationLink getApplicationLink(ApplicationId id)
    {
        return links.stream().filter(link -> link.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public void deleteApplicationLink(ApplicationLink link)
    {
        if (links.remove(link))
        {
            eventPublisher.publish(new ApplicationLinkDeletedEvent(link));
        }
    }

    private class Link implements ApplicationLink
    {
        private final String name;
        private final URI baseUrl;

        Link(String name, URI baseUrl)
        {
            this.name = name;
            this.baseUrl = baseUrl;
        }

        @Override
        public ApplicationId getId()
        {
            return idOf(baseUrl);
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public ApplicationLinkRequestFactory createAuthenticatedRequestFactory()
        {
            String authorization = users.currentAuthorization();
            return (methodType, url) -> new LinkRequest(methodType,
                    URI.create(url.startsWith("/") ? baseUrl + url : url), authorization);
        }

        @Override
        public String toString()
        {
            return name + " (" + baseUrl + ")";
        }
    }

    private class LinkRequest implements ApplicationLinkRequest
    {
        private final HttpRequest.Builder request;

        LinkRequest(Request.MethodType methodType, URI url, String authorization)
        {
            // Every request is sent without a body; SAL's Request lets a caller supply one with
            // setRequestBody.
            request = HttpRequest.newBuilder(url).method(methodType.name(), HttpRequest.BodyPublishers.noBody());
            if (authorization != null)
            {
                request.header("Authorization", authorization);
            }
        }

        @Override
        public ApplicationLinkRequest addHeader(String headerName, String headerValue)
        {
            request.header(headerName, headerValue);
            return this;
        }

        @Override
        public <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException
        {
            HttpResponse<String> response;
            try
            {
                response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
            }
            catch (IOException e)
            {
                throw new ResponseException("Request to the linked application failed: " + e.getMessage(), e);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new ResponseException("Interrupted", e);
            }
            Response linkResponse = new Response()
            {
                @Override
                public int getStatusCode()
                {
                    return response.statusCode();
                }

                @Override
                public String getStatusText()
                {
                    return HttpStatus.getMessage(response.statusCode());
                }

                @Override
                public String getResponseBodyAsString()
                {
                    return response.body();
                }
            };
            return response.statusCode() == 401 ? responseHandler.credentialsRequired(linkResponse)
                    : responseHandler.handle(linkResponse);
        }
    }
}
