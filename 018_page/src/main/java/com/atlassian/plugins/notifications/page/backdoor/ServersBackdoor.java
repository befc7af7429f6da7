/*
 * Test backdoor that deletes notification servers through the rest/notifications/1.0/server
 * endpoint.
 */
package com.atlassian.plugins.notifications.page.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.WebResource;

public class ServersBackdoor extends BaseBackdoor<ServersBackdoor>  {

    public ServersBackdoor(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    /**
     * Issues a DELETE to .../server/<serverId>, for example .../server/7 for server 7.
     */
    public void removeServer(int serverId) {
        createResource().path(String.valueOf(serverId)).delete();
    }

    @Override
    protected WebResource createResource() {
        return super.createResource("notifications").path("server");
    }
}
