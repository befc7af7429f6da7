package com.atlassian.plugins.navlink.provider.services.capabilities;

import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilitiesEntity;

import java.util.Map;

/**
 * The applications that this application publishes capabilities for.
 */
public interface CapabilityService {
    /**
     * @return the applications with their capabilities, by application ID
     */
    Map<String, ApplicationWithCapabilitiesEntity> getApplicationsWithCapabilities();
}
