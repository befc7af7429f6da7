/*
 * Base for REST test backdoors that talk to plugin endpoints under /rest/<path>/1.0 and log how
 * long each call takes. The generic self-type lets inherited BackdoorControl methods return the
 * concrete subclass.
 */
package com.atlassian.plugins.notifications.page.backdoor;

import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.dump.FuncTestTimer;
import com.atlassian.jira.testkit.client.dump.TestInformationKit;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.ClientFilter;

public class BaseBackdoor<T extends BaseBackdoor<T>> extends BackdoorControl<T> {
    public BaseBackdoor(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    /**
     * For example, createResource("notifications") targets rest/notifications/1.0 below the root
     * path. Each resource built here gets its own logging filter.
     */
    protected WebResource createResource(String path)
    {
        WebResource resource = super.resourceRoot(rootPath).path("rest").path(path).path("1.0");
        resource.addFilter(new NotificationsBackdoorLoggingFilter());
        return resource;
    }

    /**
     * Inner class, so it can use the enclosing backdoor's logger; it wraps every request made
     * through a resource from createResource.
     */
    protected class NotificationsBackdoorLoggingFilter extends ClientFilter
    {
        @Override
        public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
            FuncTestTimer timer = TestInformationKit.pullTimer("Backdoor Shenanigans");
            // The response is returned unchanged; the log line is written only after the rest of
            // the chain completes, so the time covers the whole round trip.
            ClientResponse response = getNext().handle(request);
            logRequest(request,timer.end());
            return response;
        }

        private void logRequest(ClientRequest request, long howLong)
        {
            // Formats the method padded to six characters and the elapsed milliseconds, followed
            // by only the URI path, with no query string.
            logger.log(String.format("Backdoor %-6s in %5dms  %s", request.getMethod(), howLong, request.getURI().getPath()));
        }
    }
}
