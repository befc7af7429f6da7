package com.atlassian.plugins.navlink.client.administration.caching;

/**
 * Interface defining caches of remotely provided data, indirectly accessed via {@link CapabilitiesClient}
 * and / or {@link NavigationClient} instances each communicating with a remote Atlassian Applications Capabilities
 * or Navigation REST API.
 */

public interface RemoteCache
{
    /**
     * Clears the entire cache.
     */
    void clear();
}
