/*
 * Caches, per remote username, the navigation link ids each navigation-capable remote application
 * reports as visible, keyed by application link id and then menu key. toCurrentUser fills the
 * entry on a miss by querying every such application through a REST navigation client. clear and
 * remove drop entries and bump a shared invalidation counter, so a fill that overlaps them
 * discards its own result instead of keeping possibly stale data.
 */
package com.atlassian.plugins.navlink.client.menus;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.plugins.navlink.client.administration.caching.RemoteMenuKeyVisibilityCache;
import com.atlassian.plugins.navlink.client.capabilities.CapabilityKey;
import com.atlassian.plugins.navlink.client.capabilities.RemoteApplications;
import com.atlassian.plugins.navlink.client.navigation.NavigationClient;
import com.atlassian.plugins.navlink.client.navigation.RestNavigationClient;
import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilities;
import com.atlassian.plugins.navlink.entities.navigation.MenuItemKey;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLinkId;
import com.atlassian.plugins.navlink.util.user.Username;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapMaker;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class CachingRestRemoteVisibleMenuKeys implements RemoteVisibleMenuKeys, RemoteMenuKeyVisibilityCache
{
    private final ApplicationLinkService applicationLinkService;
    private final RemoteApplications remoteApplications;
    private final UserManager userManager;

    /**
     * Concurrent misses for the same user may each fetch; the last put wins.
     */
    private final ConcurrentMap<Username, ImmutableMap<String,
            Map<MenuItemKey, Collection<NavigationLinkId>>>> remoteVisibleMenuItemKeys = new MapMaker().makeMap();
    private final AtomicLong invalidations = new AtomicLong();

    public CachingRestRemoteVisibleMenuKeys(ApplicationLinkService applicationLinkService,
                                            RemoteApplications remoteApplications,
                                            UserManager userManager)
    {
        this.applicationLinkService = applicationLinkService;
        this.remoteApplications = remoteApplications;
        this.userManager = userManager;
    }

    @Override
    public ImmutableMap<String, Map<MenuItemKey, Collection<NavigationLinkId>>> toCurrentUser()
    {
        ImmutableMap<String, Map<MenuItemKey, Collection<NavigationLinkId>>> visibleMenuItemKeysForLoggedInUser =
            remoteVisibleMenuItemKeys.get(new Username(userManager.getRemoteUsername()));
        if (visibleMenuItemKeysForLoggedInUser == null)
        {
            // Snapshot compared after the put to detect a clear or remove during the fetch:
            // snapshot 3, a clear during the fetch makes it 4, so the new entry is removed again,
            // though this caller still gets it.
            final long invalidationsBefore = invalidations.get();
            final ImmutableMap.Builder<String, Map<MenuItemKey, Collection<NavigationLinkId>>>
                    results = ImmutableMap.builder();
            for (ApplicationWithCapabilities remoteApplication : remoteApplications.capableOf(CapabilityKey.NAVIGATION))
            {
                results.put(remoteApplication.getApplicationLinkId(), get(remoteApplication));
            }
            visibleMenuItemKeysForLoggedInUser = results.build();
            remoteVisibleMenuItemKeys.put(new Username(userManager.getRemoteUsername()),
                    visibleMenuItemKeysForLoggedInUser);
            // The two-argument remove deletes the entry only if it still maps to this exact map,
            // so a newer entry from another thread survives.
            if (invalidations.get() != invalidationsBefore)
            {
                // cleared or removed while fetching: the result may be stale, so it is not kept
                remoteVisibleMenuItemKeys.remove(new Username(userManager.getRemoteUsername()), visibleMenuItemKeysForLoggedInUser);
            }
        }
        return visibleMenuItemKeysForLoggedInUser;
    }

    /**
     * A new navigation client is built per application on every fill; nothing is reused between
     * calls.
     */
    public Map<MenuItemKey, Collection<NavigationLinkId>> get(ApplicationWithCapabilities remoteApplication)
    {
        NavigationClient navigationClient = new RestNavigationClient(remoteApplication, applicationLinkService);
        return navigationClient.getVisibleNavigationLinkKeys();
    }

    @Override
    public void clear()
    {
        // Incremented before the map changes so any fill that took its snapshot earlier will
        // notice.
        invalidations.incrementAndGet();
        remoteVisibleMenuItemKeys.clear();
    }

    @Override
    public void remove(Username username)
    {
        // Same counter as clear, so removing any user discards every in-flight fill, not only that
        // user's.
        invalidations.incrementAndGet();
        remoteVisibleMenuItemKeys.remove(username);
    }
}
