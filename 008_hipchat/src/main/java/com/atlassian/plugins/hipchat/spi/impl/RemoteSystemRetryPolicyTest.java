/*
 * Checks that RemoteSystemRetryPolicy hands out delays that double on each call from the initial
 * value up to the maximum, that reset starts the sequence again, and that changing the initial
 * delay does not restart a sequence in progress.
 */
package com.atlassian.plugins.hipchat.spi.impl;

import com.atlassian.hipchat.api.ResourceError;

import org.junit.Test;

import static junit.framework.TestCase.assertEquals;

public class RemoteSystemRetryPolicyTest
{
    @Test
    public void testDelays() throws Exception
    {
        final long initialRetryDelayMilliseconds = 10L;
        final long maxRetryDelayMilliseconds = 100L;
        final RemoteSystemRetryPolicy policy = new RemoteSystemRetryPolicy(initialRetryDelayMilliseconds, maxRetryDelayMilliseconds);
        // Both tests pass a null error, so the delays here depend only on how many calls came
        // before.
        final ResourceError resourceError = null;

        long delay = policy.getDelayMilliseconds(resourceError);
        assertEquals(10, delay);

        delay = policy.getDelayMilliseconds(resourceError);
        assertEquals(10L*2, delay);

        delay = policy.getDelayMilliseconds(resourceError);
        assertEquals(10L*4, delay);

        delay = policy.getDelayMilliseconds(resourceError);
        assertEquals(10L*8, delay);

        delay = policy.getDelayMilliseconds(resourceError);
        // After 10, 20, 40 and 80 the next doubling gives 160, which is held to the 100 ms
        // maximum, as is every call after it.
        assertEquals(maxRetryDelayMilliseconds, delay);

        delay = policy.getDelayMilliseconds(resourceError);
        assertEquals(maxRetryDelayMilliseconds, delay);

        policy.reset();

        delay = policy.getDelayMilliseconds(resourceError);
        assertEquals(initialRetryDelayMilliseconds, delay);

        delay = policy.getDelayMilliseconds(resourceError);
        assertEquals(initialRetryDelayMilliseconds*2, delay);
    }

    @Test
    public void testControllingDelays() throws Exception
    {
        final long initialRetryDelayMilliseconds = 10L;
        final long maxRetryDelayMilliseconds = 100L;
        final RemoteSystemRetryPolicy policy = new RemoteSystemRetryPolicy(initialRetryDelayMilliseconds, maxRetryDelayMilliseconds);
        final ResourceError resourceError = null;

        long delay = policy.getDelayMilliseconds(resourceError);
        assertEquals(initialRetryDelayMilliseconds, delay);

        policy.setInitialRetryDelayMilliseconds(30);

        delay = policy.getDelayMilliseconds(resourceError);
        // The second delay is 20, double the first 10, not 30: the new initial delay is not used
        // until the sequence starts again.
        assertEquals(10L*2, delay);
    }
}
