package com.atlassian.plugins.navlink.client.capabilities;

import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilities;

import java.util.List;

/**
 * Accesses an Atlassian Application Capabilities REST API, retrieving the capabilities available on an application.
 */
public interface CapabilitiesClient
{
    /**
     * Get all Capabilities applications from a source.
     * @return Available Capabilities interfaces from a Capabilities REST API
     */
    List<ApplicationWithCapabilities> getApplications();
}
