/*
 * Polls a mail service until it holds exactly the expected number of received messages, so tests
 * can wait on mail delivery through the timed-condition API.
 */
package com.atlassian.plugins.notifications.page.condition;

import com.atlassian.jira.testkit.client.log.FuncTestLoggerImpl;
import com.atlassian.jira.webtests.util.mail.MailService;
import com.atlassian.pageobjects.elements.query.AbstractTimedCondition;

public class MailServiceTimedCondition extends AbstractTimedCondition
{
    /**
     * Waits up to 10 seconds, checking every 500 ms, which allows about twenty polls before giving
     * up.
     */
    private static final int MAX_SEND_TIMEOUT = 10000;
    private static final int POLLING_INTERVAL = 500;

    private final MailService mailService;
    private final int expectedEmails;
    private FuncTestLoggerImpl logger;

    public MailServiceTimedCondition(final MailService mailService, final int expectedEmails)
    {
        super(MAX_SEND_TIMEOUT, POLLING_INTERVAL);
        this.mailService = mailService;
        this.expectedEmails = expectedEmails;
        logger = new FuncTestLoggerImpl(3);
    }

    @Override
    protected Boolean currentValue()
    {
        final int emailsReceived = mailService.getReceivedMessages().length;
        logger.log("Mailservice received [" + emailsReceived + "]. Expecting [" + expectedEmails + "].");
        // Equality, not at-least: if more messages arrive than expected, the condition stays false
        // until the timeout. Each poll logs the current count.
        return emailsReceived == expectedEmails;
    }
}
