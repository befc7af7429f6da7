/*
 * Reports this plugin as healthy once a tenant exists or, failing that, once the host application
 * has started and the plugin has been enabled. The nested LifecycleAwareService collects those two
 * start-up signals. It registers itself with the event publisher after construction and records
 * the product start from the lifecycle callback and the plugin's own enable event from the event
 * stream. check() reads the combined flag. An unready result is marked MINOR, with text explaining
 * that waiting is expected.
 */
package com.atlassian.plugins.landlord.service;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.healthcheck.core.Application;
import com.atlassian.healthcheck.core.DefaultHealthStatus;
import com.atlassian.healthcheck.core.HealthCheck;
import com.atlassian.healthcheck.core.HealthStatus;
import com.atlassian.healthcheck.core.HealthStatusExtended;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.tenancy.api.TenantAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class LandlordHealthCheck implements HealthCheck
{
    private static final String PLUGIN_KEY = "com.atlassian.plugins.atlassian-landlord-plugin";
    private static final Logger log = LoggerFactory.getLogger(LandlordHealthCheck.class);

    private final LifecycleAwareService landlordPluginHealthCheckService;
    private final TenantAccessor tenantAccessor;

    public LandlordHealthCheck(final LifecycleAwareService landlordPluginHealthCheckService, final TenantAccessor tenantAccessor)
    {
        this.landlordPluginHealthCheckService = landlordPluginHealthCheckService;
        this.tenantAccessor = tenantAccessor;
    }

    private boolean isTenanted()
    {
        // True when the accessor yields at least one available tenant; only the first element is
        // looked at, nothing is counted.
        return tenantAccessor.getAvailableTenants().iterator().hasNext();
    }

    @Override
    public HealthStatus check()
    {
        log.debug("HealthCheck for landlord plugin started.");
        // The timestamp is taken once up front and stamped on whichever status is returned.
        long time = System.currentTimeMillis();
        // Tenancy is checked first, so a tenanted instance reports healthy even if the start-up
        // signals were never received.
        if (isTenanted())
        {
            log.debug("Landlord is tenanted ergo it's healthy.");
            return new DefaultHealthStatus(true, "Landlord is tenanted ergo it's healthy", time, Application.Plugin, HealthStatusExtended.Severity.UNDEFINED, "");
        }
        else if (landlordPluginHealthCheckService.isHostAppReady())
        {
            log.debug("The host product has started so Landlord is healthy.");
            return new DefaultHealthStatus(true, "The host product has started, so Landlord is healthy", time, Application.Plugin, HealthStatusExtended.Severity.UNDEFINED, "");
        }
        else
        {
            log.debug("Landlord is not yet ready. It is not tenanted and the host application has not started.");
            return new DefaultHealthStatus(false, "Landlord is not yet ready", time, Application.Plugin, HealthStatusExtended.Severity.MINOR, "The plugin just waits till it gets tenanted or the host app starts, nothing is wrong here.");
        }
    }

    /**
     * Both flags start false and are only ever set to true, so once ready it stays ready for the
     * life of this bean; onStop changes nothing.
     */
    public static class LifecycleAwareService implements LifecycleAware, InitializingBean, DisposableBean
    {
        private final EventPublisher eventPublisher;
        private final StateMonitor stateMonitor = new StateMonitor();

        public LifecycleAwareService(final EventPublisher eventPublisher)
        {
            this.eventPublisher = eventPublisher;
        }

        @Override
        public void onStart()
        {
            log.debug("LifecycleAware#onStart() called");
            stateMonitor.productStarted();
        }

        @Override
        public void onStop()
        {
        }

        @EventListener
        public void onPluginEnabled(final PluginEnabledEvent event)
        {
            final String pluginKey = event.getPlugin().getKey();
            log.debug("Received PluginEnabledEvent notification with plugin key: " + pluginKey);
            // Enable events arrive for every plugin; only the one whose key matches PLUGIN_KEY
            // counts.
            if (PLUGIN_KEY.equals(pluginKey))
            {
                stateMonitor.pluginEnabled();
            }
        }

        @Override
        public void afterPropertiesSet()
        {
            // Registration is what makes the @EventListener method receive events. It happens
            // here, after construction, and is undone in destroy so a disposed bean stops
            // receiving them.
            eventPublisher.register(this);
        }

        @Override
        public void destroy()
        {
            eventPublisher.unregister(this);
        }

        public boolean isHostAppReady()
        {
            // The flags are read once for this log line and again in isHostAppReady, so the
            // message can differ from the returned value if a flag flips in between.
            log.debug("Landlord is " + (stateMonitor.isPluginEnabled ? "" : "not ") + "enabled, host application has " + (stateMonitor.isProductStarted ? "" : "not ") + "started");
            return stateMonitor.isHostAppReady();
        }

        private class StateMonitor
        {
            /**
             * Volatile because the flags are written from lifecycle and event callbacks and read
             * from health check calls on other threads.
             */
            private volatile boolean isProductStarted = false;
            private volatile boolean isPluginEnabled = false;

            private void productStarted()
            {
                isProductStarted = true;
            }

            private void pluginEnabled()
            {
                isPluginEnabled = true;
            }

            // all of the state must be in a 'good' state for the host app to be 'ready' (i.e. think started)
            private boolean isHostAppReady()
            {
                // Example: product started but enable event not yet seen gives true && false, so
                // the host is not ready.
                return isPluginEnabled && isProductStarted;
            }
        }
    }
}
