/*
 * Exercises RateLimitMonitoringResourceMapper, which wraps a ClientResponseMapper and reads the
 * X-RateLimit-Limit, Remaining and Reset headers of each response passed to a mapping function
 * from to(). With a limit of 500, the tests expect one RateLimitThresholdEvent at 451 remaining
 * (49 used) and at 1 remaining. They expect none at 500, 452, 450 or 0 remaining, and none for a
 * 429 response without headers. The delegate mapper is stubbed to return functions yielding null,
 * so only the event publishing is observed.
 */
package com.atlassian.plugins.hipchat.spi.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.hipchat.api.ClientResponseMapper;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.spi.MessageBodyWorkers;

import org.apache.commons.io.input.NullInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class RateLimitMonitoringResourceMapperTest
{

    @Mock private EventPublisher eventPublisher;
    @Mock private ClientResponseMapper responseMapper;
    @Mock private MessageBodyWorkers messageBodyWorkers;

    private RateLimitMonitoringResourceMapper rateLimitMonitor;

    @Before
    public void setUp() throws Exception
    {
        // any(Class.class) lets every target class get a function that returns null, so the
        // delegate's mapping result never matters.
        when(responseMapper.to(any(Class.class))).thenReturn(Functions.constant(null));
        when(responseMapper.toVoid()).thenReturn(null);
        when(responseMapper.conditionalTo(any(Class.class))).thenReturn(Functions.constant(null));

        // The event publisher is the only outlet the tests watch; verifyZeroInteractions checks
        // that nothing was published.
        rateLimitMonitor = new RateLimitMonitoringResourceMapper(eventPublisher, responseMapper);
    }

    @Test
    public void testNoCallsUsed() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        headers.put("X-RateLimit-Remaining", ImmutableList.of("500"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        // The class argument is arbitrary because the delegate stub accepts any class. apply() is
        // where the headers get inspected.
        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));
        verifyZeroInteractions(eventPublisher);
    }

    private ClientResponse buildResponse(int status, InBoundHeaders headers)
    {
        // NullInputStream(0) gives an empty body, so nothing is read from the entity; only status
        // and headers matter.
        return new ClientResponse(status, headers, new NullInputStream(0), messageBodyWorkers);
    }

    @Test
    public void testAlmost10PercentUsed() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        headers.put("X-RateLimit-Remaining", ImmutableList.of("452"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));
        // 452 remaining is 48 used, one call short of the 451 case that does publish.
        verifyZeroInteractions(eventPublisher);
    }

    @Test
    public void test10PercentUsed() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        headers.put("X-RateLimit-Remaining", ImmutableList.of("451"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));
        final ArgumentCaptor<RateLimitThresholdEvent> captor = ArgumentCaptor.forClass(RateLimitThresholdEvent.class);
        // verify with its default of exactly one call, so publishing twice for a single response
        // would fail.
        verify(eventPublisher).publish(captor.capture());

        final RateLimitThresholdEvent event = captor.getValue();
        assertEquals(event.getLimit(), 500);
        assertEquals(event.getRemaining(), 451);
        // A delta of 0.0 demands an exact match with the "500.0" header value, read as a double.
        assertEquals(event.getReset(), 500.0, 0.0);

    }

    @Test
    public void testOver10PercentUsed() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        headers.put("X-RateLimit-Remaining", ImmutableList.of("450"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));
        // 450 remaining (50 used) publishes nothing, so the event fires at 451 but not at the next
        // call.
        verifyZeroInteractions(eventPublisher);
    }

    @Test
    public void testSingleCallRemaining() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        headers.put("X-RateLimit-Remaining", ImmutableList.of("1"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));
        final ArgumentCaptor<RateLimitThresholdEvent> captor = ArgumentCaptor.forClass(RateLimitThresholdEvent.class);
        verify(eventPublisher).publish(captor.capture());

        final RateLimitThresholdEvent event = captor.getValue();
        assertEquals(event.getLimit(), 500);
        assertEquals(event.getRemaining(), 1);
        // The event carries the raw header values, here 500, 1 and 500.0, unchanged.
        assertEquals(event.getReset(), 500.0, 0.0);
    }

    @Test
    public void testNoCallsRemaining() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        headers.put("X-RateLimit-Remaining", ImmutableList.of("0"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));
        // Zero remaining publishes nothing, unlike the case with one call left.
        verifyZeroInteractions(eventPublisher);
    }

    @Test
    public void testRateLimitHeader() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        // Status 429 with no rate limit headers at all; the test fails if apply throws because the
        // headers are missing, and no event may be published.
        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(429, headers));
        verifyZeroInteractions(eventPublisher);
    }
}
