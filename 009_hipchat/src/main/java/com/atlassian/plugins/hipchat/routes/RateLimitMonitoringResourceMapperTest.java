/*
 * Drives the rate-limit monitoring response mapper with synthetic Jersey responses whose
 * X-RateLimit headers are set by each test, and checks when a RateLimitThresholdEvent reaches the
 * event publisher. All cases use a limit of 500 and a reset of "500.0" and vary only the remaining
 * count. An event is expected only for remaining 451 and remaining 1. No event is expected for
 * 500, 452, 450 or 0, nor for a 429 response that has no rate-limit headers. The delegate
 * ClientResponseMapper is stubbed so that mapping through it returns null, leaving the publisher
 * as the only observable effect.
 */
package com.atlassian.plugins.hipchat.routes;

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
    @Mock
    private EventPublisher eventPublisher;

    @Mock
    private ClientResponseMapper responseMapper;

    @Mock
    private MessageBodyWorkers messageBodyWorkers;

    private RateLimitMonitoringResourceMapper rateLimitMonitor;

    @Before
    public void setUp() throws Exception
    {
        // Each delegate method returns a function (or null) that yields null, so applying the
        // mapped function never reads the empty response body.
        when(responseMapper.to(any(Class.class))).thenReturn(Functions.constant(null));
        when(responseMapper.toVoid()).thenReturn(null);
        when(responseMapper.conditionalTo(any(Class.class))).thenReturn(Functions.constant(null));
        // The monitor wraps the stubbed delegate and reports to the mocked publisher, which the
        // tests inspect afterwards.
        rateLimitMonitor = new RateLimitMonitoringResourceMapper(eventPublisher, responseMapper);
    }

    @Test
    public void testNoCallsUsed() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        // Remaining equals the limit: 0 of 500 calls used, and no event is expected.
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        headers.put("X-RateLimit-Remaining", ImmutableList.of("500"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));

        verifyZeroInteractions(eventPublisher);
    }

    /**
     * Builds a response with the given status and headers and an empty body; the mocked
     * MessageBodyWorkers is never used because nothing here reads the entity.
     */
    private ClientResponse buildResponse(int status, InBoundHeaders headers)
    {
        return new ClientResponse(status, headers, new NullInputStream(0), messageBodyWorkers);
    }

    @Test
    public void testAlmost10PercentUsed() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        // 500 - 452 = 48 calls used, and the publisher must not be touched.
        headers.put("X-RateLimit-Remaining", ImmutableList.of("452"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));

        verifyZeroInteractions(eventPublisher);
    }

    @Test
    public void test10PercentUsed() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        // 500 - 451 = 49 calls used; this is the one remaining count near the top of the range
        // that must publish an event.
        headers.put("X-RateLimit-Remaining", ImmutableList.of("451"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));

        final ArgumentCaptor<RateLimitThresholdEvent> captor = ArgumentCaptor.forClass(RateLimitThresholdEvent.class);
        // verify with no times() requires exactly one publish call, so crossing the threshold must
        // not emit duplicates.
        verify(eventPublisher).publish(captor.capture());

        final RateLimitThresholdEvent event = captor.getValue();

        assertEquals(event.getLimit(), 500);
        assertEquals(event.getRemaining(), 451);
        // The reset header value "500.0" is expected to appear on the event as 500000, which is
        // the header value multiplied by 1000.
        assertEquals(event.getReset(), 500000, 0.0);
    }

    @Test
    public void testOver10PercentUsed() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        // 500 - 450 = 50 calls used, one step past the publishing value, so no event is expected.
        headers.put("X-RateLimit-Remaining", ImmutableList.of("450"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));

        verifyZeroInteractions(eventPublisher);
    }

    @Test
    public void testSingleCallRemaining() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        // One call left out of 500 must publish an event carrying remaining = 1.
        headers.put("X-RateLimit-Remaining", ImmutableList.of("1"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));

        final ArgumentCaptor<RateLimitThresholdEvent> captor = ArgumentCaptor.forClass(RateLimitThresholdEvent.class);
        verify(eventPublisher).publish(captor.capture());

        final RateLimitThresholdEvent event = captor.getValue();

        assertEquals(event.getLimit(), 500);
        assertEquals(event.getRemaining(), 1);
        assertEquals(event.getReset(), 500000, 0.0);
    }

    @Test
    public void testNoCallsRemaining() throws Exception
    {
        final InBoundHeaders headers = new InBoundHeaders();
        headers.put("X-RateLimit-Limit", ImmutableList.of("500"));
        // Zero remaining produces no event, unlike remaining = 1.
        headers.put("X-RateLimit-Remaining", ImmutableList.of("0"));
        headers.put("X-RateLimit-Reset", ImmutableList.of("500.0"));

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(200, headers));

        verifyZeroInteractions(eventPublisher);
    }

    @Test
    public void testRateLimitHeader() throws Exception
    {
        // An empty header set combined with status 429 checks that the monitor publishes nothing
        // when the rate-limit headers are absent.
        final InBoundHeaders headers = new InBoundHeaders();

        rateLimitMonitor.to(RateLimitMonitoringResourceMapper.class).apply(buildResponse(429, headers));

        verifyZeroInteractions(eventPublisher);
    }

}
