/*
 * Wires the landlord's startup state and health check by hand on a HostEventPublisher and a
 * HostTenancy, with no running host. The tests drive them by publishing plug-in events directly.
 * afterPropertiesSet is called on each event-driven object before any event is published to it.
 */
package com.atlassian.plugins.landlord.service;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkDelayedEvent;
import com.atlassian.plugin.impl.StaticPlugin;
import com.atlassian.plugins.host.HostEventPublisher;
import com.atlassian.plugins.host.HostTenancy;
import com.atlassian.plugins.landlord.rest.LandlordREST;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LandlordStartupTest
{
    private final HostEventPublisher eventPublisher = new HostEventPublisher();
    private final HostTenancy tenancy = new HostTenancy();

    @Test
    void tenantAnswerIsAcceptedUntilTheFrameworkHasStarted()
    {
        PluginState pluginState = new PluginState(eventPublisher, tenancy);
        pluginState.afterPropertiesSet();
        LandlordREST rest = new LandlordREST(new LandlordServiceImpl(tenancy, eventPublisher), pluginState);

        eventPublisher.publish(new PluginEnabledEvent(plugin("com.atlassian.plugins.atlassian-landlord-plugin")));
        // Once the landlord plug-in is enabled, and before the framework-delayed event, the tenant
        // resource answers 202. After that event, with no tenant, it answers 204.
        assertEquals(202, rest.getTenantResponse().getStatus());
        eventPublisher.publish(new PluginFrameworkDelayedEvent());
        assertEquals(204, rest.getTenantResponse().getStatus());
    }

    @Test
    void healthCheckIsReadyOnceTheHostStartedWithTheLandlordEnabledOrOnceTenanted() throws Exception
    {
        LandlordHealthCheck.LifecycleAwareService lifecycle = new LandlordHealthCheck.LifecycleAwareService(eventPublisher);
        lifecycle.afterPropertiesSet();
        LandlordHealthCheck healthCheck = new LandlordHealthCheck(lifecycle, tenancy);

        lifecycle.onStart();
        eventPublisher.publish(new PluginEnabledEvent(plugin("some.other.plugin")));
        // Enabling an unrelated plug-in does not make the check healthy; only the landlord
        // plug-in's enable event after onStart does.
        assertFalse(healthCheck.check().isHealthy());
        eventPublisher.publish(new PluginEnabledEvent(plugin("com.atlassian.plugins.atlassian-landlord-plugin")));
        assertTrue(healthCheck.check().isHealthy());

        // This lifecycle never gets afterPropertiesSet or onStart, so only accepting a tenant on
        // the shared tenancy makes the check healthy.
        LandlordHealthCheck beforeStart = new LandlordHealthCheck(
                new LandlordHealthCheck.LifecycleAwareService(eventPublisher), tenancy);
        assertFalse(beforeStart.check().isHealthy());
        tenancy.acceptTenant("tenant.example.com");
        assertTrue(beforeStart.check().isHealthy());
    }

    private static Plugin plugin(String key)
    {
        return new StaticPlugin(key, new PluginInformation("1.0"));
    }
}
