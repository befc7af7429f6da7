/*
 * Tracks, in a volatile flag read by the tenant endpoint, whether the plugin system is ready for
 * tenant queries. It registers for events after construction. The flag becomes true on the
 * plugin-framework-delayed event, or on this plugin's own enable event when a tenant already
 * exists, and is never cleared.
 */
package com.atlassian.plugins.landlord.service;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkDelayedEvent;
import com.atlassian.plugins.landlord.spi.LandlordRequests;

import org.springframework.beans.factory.InitializingBean;

public class PluginState implements InitializingBean
{
    private final EventPublisher eventPublisher;
    private final LandlordRequests landlordRequests;

    private volatile boolean pluginSystemReady;

    public PluginState(EventPublisher eventPublisher, LandlordRequests landlordRequests)
    {
        this.eventPublisher = eventPublisher;
        this.landlordRequests = landlordRequests;
    }

    @EventListener
    public void onPluginFrameworkDelayed(PluginFrameworkDelayedEvent event)
    {
        pluginSystemReady = true;
    }

    @EventListener
    public void onPluginEnabledEvent(PluginEnabledEvent event)
    {
        // Covers the case where a tenant already exists when this plugin is enabled, so readiness
        // need not wait for the delayed event.
        if (event.getPlugin().getKey().equals("com.atlassian.plugins.atlassian-landlord-plugin")
            && !landlordRequests.getTenants().isEmpty())
        {
            pluginSystemReady = true;
        }
    }

    public void afterPropertiesSet()
    {
        eventPublisher.register(this);
    }

    public boolean pluginSystemReady()
    {
        return pluginSystemReady;
    }
}
