/*
 * Builds REST resources for test backdoor endpoints and logs each request made through them.
 * createResource turns a plugin path into <root>/rest/<path>/1.0, so subclasses pass only the
 * plugin's REST name and add their own subpaths after the version segment. Every resource it
 * returns carries a filter that times the call and writes one line through the inherited logger.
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

public class BaseBackdoor<T extends BaseBackdoor<T>> extends BackdoorControl<T>
{
    public BaseBackdoor(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    @Override
    protected WebResource createResource(String path)
    {
        // The version segment comes after the caller's path, so "test-notifications" yields
        // rest/test-notifications/1.0, and subclass subpaths follow it.
        final WebResource resource = resourceRoot(rootPath).path("rest").path(path).path("1.0");
        resource.addFilter(new NotificationsBackdoorLoggingFilter());
        return resource;
    }

    protected class NotificationsBackdoorLoggingFilter extends ClientFilter
    {
        @Override
        public ClientResponse handle(ClientRequest request) throws ClientHandlerException
        {
            // The timer is taken before the request is passed down the filter chain, so the logged
            // time covers the whole round trip; if the call throws, no line is logged.
            final FuncTestTimer timer = TestInformationKit.pullTimer("Backdoor Shenanigans");
            final ClientResponse response = getNext().handle(request);
            logRequest(request, timer.end());
            return response;
        }

        private void logRequest(final ClientRequest request, final long howLong)
        {
            // Pads the method to six characters and the time to five digits so lines align, e.g. a
            // 42 ms GET logs "Backdoor GET    in    42ms  " followed by the path.
            logger.log(String.format("Backdoor %-6s in %5dms  %s", request.getMethod(), howLong, request.getURI().getPath()));
        }
    }
}
