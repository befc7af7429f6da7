/*
 * Removes notification servers through the rest/notifications/1.0/server endpoint, using
 * BaseBackdoor's URL builder and request logging.
 */
package com.atlassian.plugins.notifications.page.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.WebResource;

public class ServersBackdoor  extends BaseBackdoor<ServersBackdoor>
{
    public ServersBackdoor(final JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /**
     * Sends DELETE to .../server/{serverId}, e.g. .../server/7 for id 7.
     */
    public void removeServer(int serverId)
    {
        createResource().path(String.valueOf(serverId)).delete();
    }

    @Override
    protected WebResource createResource()
    {
        return createResource("notifications").path("server");
    }
}
