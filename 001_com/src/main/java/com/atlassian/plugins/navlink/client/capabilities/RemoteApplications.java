/*
 * Lazily gathers, for every application link, the applications that link's capabilities endpoint
 * reports, and keeps the combined list until an application link event or bean destruction resets
 * it. The first capableOf call after a reset sends one request per link, and later calls only
 * filter the cached list. Link events reach this bean only after afterPropertiesSet has registered
 * it with the event publisher.
 */
package com.atlassian.plugins.navlink.client.capabilities;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.event.ApplicationLinkEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilities;
import com.atlassian.util.concurrent.ResettableLazyReference;
import com.google.common.collect.ImmutableList;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Retrieves and caches {@link com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilities}
 * from available applications links.
 */
public class RemoteApplications implements InitializingBean, DisposableBean
{
    private final ApplicationLinkService applicationLinkService;
    private final EventPublisher eventPublisher;

    /**
     * Filled on the first get after construction or a reset; a link whose request hits a
     * credentials or response error adds an empty list rather than stopping the loop.
     */
    private final ResettableLazyReference<ImmutableList<ApplicationWithCapabilities>> remoteApplications
            = new ResettableLazyReference<ImmutableList<ApplicationWithCapabilities>>()
    {

        @Override
        protected ImmutableList<ApplicationWithCapabilities> create() throws Exception
        {
            ImmutableList.Builder<ApplicationWithCapabilities> applications = ImmutableList.builder();
            for (final ApplicationLink applicationLink : applicationLinkService.getApplicationLinks())
            {
                RestCapabilitiesClient capabilitiesClient = new RestCapabilitiesClient(applicationLink);
                applications.addAll(capabilitiesClient.getApplications());
            }
            return applications.build();

        }
    };

    public RemoteApplications(ApplicationLinkService applicationLinkService, EventPublisher eventPublisher)
    {
        this.applicationLinkService = applicationLinkService;
        this.eventPublisher = eventPublisher;
    }


    @Override
    public void afterPropertiesSet() throws Exception
    {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception
    {
        remoteApplications.reset();
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onApplicationLinkEvent(ApplicationLinkEvent applicationLinkEvent)
    {
        // Any application link event drops the cached list; it is rebuilt on the next capableOf
        // call.
        remoteApplications.reset();
    }

    /**
     * Filters the cached list by capability key in its original order; if no application has the
     * key, the result is empty.
     */
    public Iterable<ApplicationWithCapabilities> capableOf(CapabilityKey capabilityKey)
    {
        ImmutableList.Builder<ApplicationWithCapabilities> results = ImmutableList.builder();
        for (ApplicationWithCapabilities remoteApplication : remoteApplications.get())
        {
            if (remoteApplication.hasCapability(capabilityKey))
            {
                results.add(remoteApplication);
            }
        }
        return results.build();
    }
}
