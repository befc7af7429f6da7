/*
 * Drives the plugin's test-notifications REST endpoint to send, read and clear notifications, and
 * reads the notifications queue to collect errors. Dummy calls go to
 * rest/test-notifications/1.0/dummy and queue calls to rest/notifications/1.0/queue, both built by
 * BaseBackdoor and passed through its logging filter. The send methods trigger delivery with GET
 * requests and discard the body, while getNotifications and getAllErrors map JSON into the nested
 * bean classes. clear empties the dummy store, then deletes the queue of each server the queue
 * reports.
 */
package com.atlassian.plugins.notifications.page.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

public class NotificationsBackdoor extends BaseBackdoor<NotificationsBackdoor>
{
    public NotificationsBackdoor(final JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /**
     * Issues GET .../dummy/server/{serverId}/{eventKey}; e.g. serverId 3, recipients "a" and "b"
     * and forceSend true give ?recipient=a&recipient=b&forceSend=true. A null varargs array sends
     * no recipient parameters.
     */
    public void sendNotificationViaServerId(int serverId, boolean forceSend, String eventKey, @Nullable String... recipientNames)
    {
        WebResource dummyResource = createDummyResource().path("server").path(String.valueOf(serverId)).path(eventKey);

        if (recipientNames != null)
        {
            for (String recipientName : recipientNames)
            {
                // queryParam returns a new resource rather than changing this one, so the result
                // must be reassigned; repeated names add repeated parameters.
                dummyResource = dummyResource.queryParam("recipient", recipientName);
            }
        }

        dummyResource = dummyResource.queryParam("forceSend", String.valueOf(forceSend));
        // The body is read only to execute the request; Jersey throws UniformInterfaceException
        // when the response status is not successful.
        dummyResource.get(String.class);
    }

    /**
     * Same pattern keyed by medium: GET .../dummy/medium/{mediumKey}/{eventKey}?address=..., with
     * no forceSend parameter.
     */
    public void sendNotificationViaAddress(String mediumKey, String eventKey, @Nullable String... addresses)
    {
        WebResource dummyResource = createDummyResource().path("medium").path(mediumKey).path(eventKey);

        if (addresses != null)
        {
            for (String address : addresses)
            {
                dummyResource = dummyResource.queryParam("address", address);
            }
        }

        dummyResource.get(String.class);
    }

    /**
     * Reads what the dummy store has captured, split into individual and group lists.
     */
    public NotificationsBean getNotifications()
    {
        return createDummyResource().get(NotificationsBean.class);
    }

    /**
     * Flattens the messages of every queue item's errors into one list, in queue order then error
     * order; stack traces are dropped.
     */
    public List<String> getAllErrors()
    {
        final WebResource resource = createQueueResource();
        final NotificationQueue notificationQueue = resource.get(NotificationQueue.class);

        List<String> ret = Lists.newArrayList();
        for (NotificationQueue.QueueItem item : notificationQueue.queue)
        {
            for (NotificationQueue.QueueItem.Error error : item.errors)
            {
                ret.add(error.message);
            }
        }

        return ret;
    }

    @Override
    protected WebResource createResource()
    {
        return createResource("test-notifications");
    }

    private WebResource createDummyResource()
    {
        return createResource().path("dummy");
    }

    /**
     * The queue sits under the notifications REST path, not test-notifications:
     * rest/notifications/1.0/queue.
     */
    private WebResource createQueueResource()
    {
        return createResource("notifications").path("queue");
    }

    public void clear()
    {
        createDummyResource().delete();

        // The queue is fetched after the dummy delete and read once; each server it lists then
        // gets a DELETE at .../queue/server/{id}.
        final NotificationQueue notificationQueue = createQueueResource().get(NotificationQueue.class);
        for (NotificationQueue.ServerStatus serverStatus : notificationQueue.serverStatus)
        {
            final WebResource serverQueueResource = createQueueResource().path("server").path(serverStatus.id);
            serverQueueResource.delete();
        }
    }

    /**
     * Fields are public and filled by Jackson; unknown JSON properties are ignored so extra fields
     * in the response do not break parsing.
     */
    @JsonIgnoreProperties (ignoreUnknown = true)
    public static class NotificationsBean
    {
        public List<NotificationBean> individual;
        public List<NotificationBean> group;
    }

    @JsonIgnoreProperties (ignoreUnknown = true)
    public static class NotificationBean
    {
        public String toId;
        public String message;
        public String subject;
    }

    @JsonIgnoreProperties (ignoreUnknown = true)
    public static class NotificationQueue
    {
        public List<QueueItem> queue;
        public List<ServerStatus> serverStatus;

        @JsonIgnoreProperties (ignoreUnknown = true)
        public static class QueueItem
        {
            public List<Error> errors;

            @JsonIgnoreProperties (ignoreUnknown = true)
            public static class Error
            {
                public String message;
                public String stackTrace;
            }
        }

        @JsonIgnoreProperties (ignoreUnknown = true)
        public static class ServerStatus
        {
            public String id;
        }
    }
}
