/*
 * Loads the single supported tenant from files under the directory named by the studio.home system
 * property and hands it to LandlordRequests.acceptTenant. The tenant id file supplies the id and
 * an optional properties file supplies extra settings; acceptance runs either on a new thread or
 * inline. loadTenant is reached from outside callers and, once registered in afterPropertiesSet,
 * from the plugin-framework-delayed event, which loads synchronously. The synchronized methods and
 * the accepting flag keep a second load from starting while one is running or after a tenant
 * exists.
 */
package com.atlassian.plugins.landlord.service;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginFrameworkDelayedEvent;
import com.atlassian.plugins.landlord.exception.TenantStateException;
import com.atlassian.plugins.landlord.spi.LandlordRequestException;
import com.atlassian.plugins.landlord.spi.LandlordRequests;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class LandlordServiceImpl implements LandlordService, InitializingBean, DisposableBean
{
    private final LandlordRequests requests;
    private final EventPublisher eventPublisher;
    /**
     * True from just before acceptance is launched until it returns or fails; volatile because the
     * worker thread clears it while other threads read it.
     */
    private volatile boolean accepting;

    private static final Logger log = LoggerFactory.getLogger(LandlordServiceImpl.class);

    LandlordServiceImpl(LandlordRequests requests, EventPublisher eventPublisher)
    {
        this.requests = requests;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public synchronized String getTenantID()
    {
        List<String> currentTenants = requests.getTenants();
        if (currentTenants.size() > 0)
        {
            // With tenants ["a", "b"] this returns "a"; an empty list gives null.
            return currentTenants.get(0);
        }
        return null;
    }

    @Override
    public void loadTenant()
    {
        loadTenant(true);
    }

    @Override
    public synchronized void loadTenant(boolean asynchronous)
    {
        List<String> currentTenants = requests.getTenants();
        // A load is refused with TenantStateException when the application already reports a
        // tenant.
        if (!currentTenants.isEmpty())
        {
            log.debug("We only support a single tenant. Currently: " + currentTenants.get(0));
            throw new TenantStateException("Only 1 tenant is currently supported");
        }
        // Also refused while an earlier asynchronous acceptance is still running. The synchronized
        // lock is released as soon as the thread starts, so this flag is what blocks an
        // overlapping load.
        if (accepting)
        {
            throw new TenantStateException("Only 1 tenant is currently supported");
        }

        log.debug("Loading tenant");

        File studioHome = getStudioHome();
        // With no studio.home property there is nothing to load, and the call returns without
        // error.
        if (studioHome == null)
        {
            return;
        }

        String tenantId = readTenantIdFromFile(LandlordUtils.getTenantIdFile(studioHome));
        // A missing id file likewise ends the load silently, leaving accepting false.
        if (tenantId != null)
        {
            Map<String, String> tenantProperties = readTenantPropertiesFromFile(LandlordUtils.getTenantPropertiesFile(studioHome));
            log.debug("Tenant id '{}' was loaded, sending request to application: ", tenantId);
            
            Runnable acceptTenant = () -> {
                try
                {
                    requests.acceptTenant(tenantId, tenantProperties);
                }
                catch (LandlordRequestException e)
                {
                    log.error("Request to add tenant '{}' failed", tenantId, e);
                }
                finally
                {
                    // Reset in finally so a failed request still allows a later retry.
                    accepting = false;
                }
            };
            // Set before the thread starts; otherwise a caller entering loadTenant right after the
            // lock is released could pass the check above.
            accepting = true;

            if (asynchronous)
            {
                new Thread(acceptTenant, "LandlordServiceAcceptTenantThread").start();
            }
            else
            {
                // Inline, the caller blocks until acceptTenant finishes, and accepting is already
                // false on return.
                acceptTenant.run();
            }
        }
    }

    private File getStudioHome()
    {
        String path = System.getProperty("studio.home");
        return (null == path) ? null : new File(path);
    }

    private String readTenantIdFromFile(File tenantIdFile)
    {
        log.debug("Looking for tenant id file '{}'", tenantIdFile);
        if (tenantIdFile.exists())
        {
            try
            {
                log.debug("File exists, reading tenantId");
                // Surrounding whitespace, including a trailing newline, is trimmed before the
                // protocol is stripped.
                String tenantId = FileUtils.readFileToString(tenantIdFile, StandardCharsets.UTF_8).trim();
                tenantId = LandlordUtils.getBaseUrlWithoutProtocol(tenantId);

                // An id that is empty after trimming and stripping is rejected with
                // RuntimeException rather than treated as no tenant.
                if (!isValid(tenantId))
                {
                    throw new RuntimeException("Invalid tenant id: " + tenantId);
                }
                else
                {
                    log.debug("Tenant is valid");
                    return tenantId;
                }
            }
            catch (IOException e)
            {
                throw new RuntimeException("Could not read tenant file: " + tenantIdFile.getAbsolutePath());
            }
        }
        else
        {
            log.debug("No tenant!");
            return null;
        }
    }

    private Map<String, String> readTenantPropertiesFromFile(File tenantPropertiesFile)
    {
        Properties tenantProperties = new Properties();
        // A missing file or any read error leaves the Properties empty, so acceptance proceeds
        // with an empty map; read errors are only logged as warnings.
        if (tenantPropertiesFile.exists())
        {
            try (FileInputStream inputStream = new FileInputStream(tenantPropertiesFile))
            {
                log.debug("Reading tenant properties from file '{}'", tenantPropertiesFile);
                tenantProperties.load(inputStream);
            }
            catch (Exception e)
            {
                log.warn("Cannot read tenant properties from '{}': {}", tenantPropertiesFile, e.getMessage());
            }
        }
        // Converted into an immutable map of property names to values.
        return Maps.fromProperties(tenantProperties);
    }

    private boolean isValid(String tenantId)
    {
        return tenantId != null && tenantId.length() > 0;
    }

    @Override
    public void destroy()
    {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet()
    {
        eventPublisher.register(this);
    }

    @EventListener
    public void onPluginFrameworkDelayedEvent(final PluginFrameworkDelayedEvent event)
    {
        File studioHome = getStudioHome();

        // The directory must exist here, unlike in loadTenant. An untenanted start without an id
        // file does nothing.
        if (studioHome != null && studioHome.exists() && LandlordUtils.getTenantIdFile(studioHome).exists() && requests.getTenants().isEmpty())
        {
            try
            {
                // Loaded synchronously, so acceptance finishes before this event handler returns.
                loadTenant(false);
            }
            catch (TenantStateException e)
            {
                // A tenant arriving between the check above and the load surfaces as
                // TenantStateException, which is logged at debug level and ignored.
                log.debug("Exception thrown while trying to tenant", e);
            }
        }
    }
}
