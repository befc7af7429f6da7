/*
 * Polls the notifications backdoor until the dummy store holds the expected numbers of individual
 * and group notifications, and optionally an exact count of queue errors. Each poll makes two REST
 * calls, one for notifications and one for the queue, and logs the three counts tagged with the
 * optional name. The shorter constructors fill in an empty name and -1 for the error count, which
 * turns the error check off.
 */
package com.atlassian.plugins.notifications.page.condition;

import com.atlassian.jira.testkit.client.log.FuncTestLoggerImpl;
import com.atlassian.pageobjects.elements.query.AbstractTimedCondition;
import com.atlassian.plugins.notifications.page.backdoor.NotificationsBackdoor;

import java.util.List;

public class NotificationsTimedCondition extends AbstractTimedCondition
{
    /**
     * Allows up to 60 seconds at 500 ms intervals, about 120 polls, compared with the 10 seconds
     * MailServiceTimedCondition waits.
     */
    private static final int MAX_SEND_TIMEOUT = 60000;
    private static final int POLLING_INTERVAL = 500;

    private final NotificationsBackdoor notificationsBackdoor;
    private final String name;
    private final int expectedIndividual;
    private final int expectedGroup;
    /**
     * -1 means errors are not compared; any other value must match exactly, so 0 requires that no
     * errors are queued.
     */
    private final int errorCount;
    private FuncTestLoggerImpl logger;

    public NotificationsTimedCondition(NotificationsBackdoor notificationsBackdoor, int expectedIndividual, int expectedGroup)
    {
        this("", notificationsBackdoor, expectedIndividual, expectedGroup, -1);
    }

    public NotificationsTimedCondition(String name, NotificationsBackdoor notificationsBackdoor, int expectedIndividual, int expectedGroup)
    {
        this(name, notificationsBackdoor, expectedIndividual, expectedGroup, -1);
    }

    public NotificationsTimedCondition(NotificationsBackdoor notificationsBackdoor, int expectedIndividual, int expectedGroup, int errorCount)
    {
        this("", notificationsBackdoor, expectedIndividual, expectedGroup, errorCount);
    }

    public NotificationsTimedCondition(String name, NotificationsBackdoor notificationsBackdoor, int expectedIndividual, int expectedGroup, int errorCount)
    {
        super(MAX_SEND_TIMEOUT, POLLING_INTERVAL);
        this.notificationsBackdoor = notificationsBackdoor;
        this.name = name;
        this.expectedIndividual = expectedIndividual;
        this.expectedGroup = expectedGroup;
        this.errorCount = errorCount;
        logger = new FuncTestLoggerImpl(3);
    }

    @Override
    protected Boolean currentValue()
    {
        final NotificationsBackdoor.NotificationsBean notifications = notificationsBackdoor.getNotifications();
        final int individualSize = notifications.individual.size();
        final int groupSize = notifications.group.size();
        // Errors are fetched even when errorCount is -1, so their count always appears in the log
        // line.
        final List<String> allErrors = notificationsBackdoor.getAllErrors();
        logger.log("Notification Queue[" + name + "] contains [" + individualSize + "][" + groupSize + "][" + allErrors.size() + "]");
        // E.g. with expectedIndividual 2, expectedGroup 0 and errorCount -1, counts [2][0][5]
        // satisfy the condition; with errorCount 0 the same counts do not.
        if (errorCount != -1)
        {
            return individualSize == expectedIndividual && groupSize == expectedGroup && allErrors.size() == errorCount;
        }
        else
        {
            return individualSize == expectedIndividual && groupSize == expectedGroup;
        }
    }
}
