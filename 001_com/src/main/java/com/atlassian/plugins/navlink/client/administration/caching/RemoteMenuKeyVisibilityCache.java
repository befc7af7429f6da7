package com.atlassian.plugins.navlink.client.administration.caching;

import com.atlassian.plugins.navlink.util.user.Username;

/**
 * A cache for information about {@link NavigationLink} / {@link NavigationLinkId} instances that are visible
 * to a specific {@link com.atlassian.plugins.navlink.util.user.Username}.
 */
public interface RemoteMenuKeyVisibilityCache extends RemoteCache
{
    /**
     * Clears the entire cache.
     */
    @Override
    void clear();

    /**
     * Remove all visible {@link NavigationLink} / {@link NavigationLinkId} instances associated with the
     * user specified.
     * 
     * @param username the {@link Username} to remove from the cache
     */
    void remove(Username username);
}
