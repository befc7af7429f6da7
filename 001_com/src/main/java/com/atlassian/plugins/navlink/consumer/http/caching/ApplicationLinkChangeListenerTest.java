/*
 * Checks the lifecycle and event handling of ApplicationLinkChangeListener. It must register with
 * the EventPublisher in afterPropertiesSet and unregister in destroy. On each of three
 * application-link events (added, deleted, ID changed) it must call clear on the Cacheable beans
 * held in the Spring application context. Before each test the context is stubbed to hold a single
 * Cacheable mock.
 */
package com.atlassian.plugins.navlink.consumer.http.caching;

import com.atlassian.applinks.api.event.ApplicationLinkAddedEvent;
import com.atlassian.applinks.api.event.ApplicationLinkDeletedEvent;
import com.atlassian.applinks.api.event.ApplicationLinksIDChangedEvent;
import com.atlassian.event.api.EventPublisher;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ApplicationLinkChangeListenerTest {

    private EventPublisher eventPublisherMock = mock(EventPublisher.class);
    private ApplicationContext applicationContextMock = mock(ApplicationContext.class);
    private Cacheable cacheableMock = mock(Cacheable.class);

    /**
     * Built before setUp runs, so the application context is supplied afterwards through the
     * setter.
     */
    private final ApplicationLinkChangeListener listener = new ApplicationLinkChangeListener(eventPublisherMock);

    @Before
    public void setUp()
    {
        // Stubbed before setApplicationContext, so the mock is found whether the listener looks up
        // Cacheable beans at that point or only when an event arrives.
        when(applicationContextMock.getBeansOfType(Cacheable.class)).thenReturn(Collections.<String, Cacheable>singletonMap("mock",cacheableMock));
        listener.setApplicationContext(applicationContextMock);
    }

    @Test
    public void listenerRegisteredDuringInitialization() throws Exception
    {
        listener.afterPropertiesSet();

        verify(eventPublisherMock).register(listener);
    }

    @Test
    public void listenerUnRegisteredDuringShutDown() throws Exception
    {
        listener.destroy();

        verify(eventPublisherMock).unregister(listener);
    }

    @Test
    public void cacheClearedOnApplicationLinkAddedEvent() {
        // The event carries a null link, so clearing is expected whatever link changed.
        listener.onApplicationLinkAdded(new ApplicationLinkAddedEvent(null));
        verify(cacheableMock).clear();
    }

    @Test
    public void cacheClearedOnApplicationLinkDeletedEvent() {
        listener.onApplicationLinkDeleted(new ApplicationLinkDeletedEvent(null));
        verify(cacheableMock).clear();
    }

    @Test
    public void cacheClearedOnApplicationLinkIdUpdatedEvent() {
        listener.onApplicationLinkIdChanged(new ApplicationLinksIDChangedEvent(null,null));
        verify(cacheableMock).clear();
    }
}
