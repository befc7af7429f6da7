/*
 * Answers the capabilities question for this host alone. It reads the host's ID, name, type and
 * base URL and returns a one-entry map keyed by that ID, whose only capability is navigation.
 */
package com.atlassian.plugins.navlink.provider.services.capabilities;

import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.plugins.navlink.client.capabilities.CapabilityKey;
import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilitiesEntity;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Publishes this application, whose navigation capability is its navigation REST resource.
 */
public class DefaultCapabilityService implements CapabilityService {
    /**
     * Appended to the host's base URL, so a base URL B publishes B + "/rest/navigation/1.0", which
     * remote clients extend with "/visible" or "/items".
     */
    private static final String NAVIGATION_PATH = "/rest/navigation/1.0";

    private final InternalHostApplication internalHostApplication;

    public DefaultCapabilityService(InternalHostApplication internalHostApplication) {
        this.internalHostApplication = internalHostApplication;
    }

    @Override
    public Map<String, ApplicationWithCapabilitiesEntity> getApplicationsWithCapabilities() {
        String id = internalHostApplication.getId().get();
        return ImmutableMap.of(id, new ApplicationWithCapabilitiesEntity(id, internalHostApplication.getName(),
                internalHostApplication.getType(),
                ImmutableMap.of(CapabilityKey.NAVIGATION.getKey(), internalHostApplication.getBaseUrl() + NAVIGATION_PATH)));
    }
}
