/*
 * Test backdoor for a plugin's notification endpoints. It triggers notifications through a dummy
 * endpoint under rest/test-notifications/1.0, reads what the dummy recorded, collects error
 * messages from the notification queue under rest/notifications/1.0, and clears both. The nested
 * beans are filled from JSON responses and ignore fields they do not declare.
 */
package com.atlassian.plugins.notifications.page.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

public class NotificationsBackdoor extends BaseBackdoor<NotificationsBackdoor> {

    public NotificationsBackdoor(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    /**
     * For example, server 5 with event "x", recipients "a" and "b" and forceSend true issues GET
     * .../dummy/server/5/x?recipient=a&recipient=b&forceSend=true. A null recipient array adds no
     * recipient parameters; the response body is read and discarded.
     */
    public void sendNotificationViaServerId(int serverId, boolean forceSend, String eventKey, @Nullable String... recipientNames) {
        WebResource dummyResource = createDummyResource().path("server").path(String.valueOf(serverId)).path(eventKey);
        if (recipientNames != null) {
            for (String recipientName : recipientNames) {
                dummyResource = dummyResource.queryParam("recipient", recipientName);
            }
        }
        dummyResource = dummyResource.queryParam("forceSend", String.valueOf(forceSend));
        dummyResource.get(String.class);
    }

    /**
     * Works like sendNotificationViaServerId, addressed by medium key instead of server id, with
     * one "address" parameter per address and no forceSend flag.
     */
    public void sendNotificationViaAddress(String mediumKey, String eventKey, @Nullable String... addresses) {
        WebResource dummyResource = createDummyResource().path("medium").path(mediumKey).path(eventKey);
        if (addresses != null) {
            for (String address : addresses) {
                dummyResource = dummyResource.queryParam("address", address);
            }
        }
        dummyResource.get(String.class);
    }

    public NotificationsBean getNotifications() {
        return createDummyResource().get(NotificationsBean.class);

    }

    /**
     * Flattens the error messages of every queued item into one list, in queue order; it is empty
     * when no item has errors.
     */
    public List<String> getAllErrors(){
        WebResource resource = createQueueResource();
        NotificationQueue notificationQueue = resource.get(NotificationQueue.class);
        List<String> ret = Lists.newArrayList();
        for (NotificationQueue.QueueItem item : notificationQueue.queue) {
            for (NotificationQueue.QueueItem.Error error : item.errors) {
                ret.add(error.message);
            }
        }
        return ret;
    }

    /**
     * The no-argument form targets the test-notifications endpoint; ServersBackdoor overrides it
     * for its own endpoint.
     */
    protected WebResource createResource()
    {
        return createResource("test-notifications");
    }

    private WebResource createDummyResource() {
        return createResource().path("dummy");
    }

    /**
     * The queue lives under the notifications endpoint, not the test-notifications one used by the
     * dummy calls.
     */
    private WebResource createQueueResource() {
        return createResource("notifications").path("queue");
    }

    /**
     * The dummy store is cleared first. The queue status is then read once, and each listed
     * server's queue is deleted through its own "server/<id>" path.
     */
    public void clear() {
        createDummyResource().delete();
        NotificationQueue notificationQueue = createQueueResource().get(NotificationQueue.class);
        for (NotificationQueue.ServerStatus serverStatus : notificationQueue.serverStatus) {
            WebResource serverQueueResource = createQueueResource().path("server").path(serverStatus.id);
            serverQueueResource.delete();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NotificationsBean {
        public List<NotificationBean> individual;
        public List<NotificationBean> group;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NotificationBean {
        public String toId;
        public String message;
        public String subject;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NotificationQueue {
        public List<QueueItem> queue;
        public List<ServerStatus> serverStatus;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class QueueItem {
            public List<Error> errors;

            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class Error {
                public String message;
                public String stackTrace;

            }
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class ServerStatus {
            public String id;
        }
    }
}
