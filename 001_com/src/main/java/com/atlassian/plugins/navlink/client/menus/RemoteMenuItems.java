/*
 * Builds and caches one map of every navigation link offered by each navigation-capable remote
 * application, and answers which of them the current user may see. all() lazily fetches links from
 * each application's advertised navigation URL through the matching application link's
 * authenticated request factory. visible() intersects that user-independent map with the per-user
 * map from RemoteVisibleMenuKeys, then applies the caller's predicate. An application link event
 * or bean destruction resets the cache so the next call fetches again; events arrive only after
 * afterPropertiesSet registers the bean.
 */
package com.atlassian.plugins.navlink.client.menus;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.event.ApplicationLinkEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Pair;
import com.atlassian.plugins.navlink.client.capabilities.CapabilityKey;
import com.atlassian.plugins.navlink.client.capabilities.RemoteApplications;
import com.atlassian.plugins.navlink.client.navigation.NavigationClient;
import com.atlassian.plugins.navlink.client.navigation.RestNavigationClient;
import com.atlassian.plugins.navlink.entities.capabilities.ApplicationWithCapabilities;
import com.atlassian.plugins.navlink.entities.navigation.MenuItemKey;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLink;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLinkId;
import com.atlassian.util.concurrent.ResettableLazyReference;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Retrieves all information about {@link NavigationLink} instances from all Applications handling their URL and
 * identification Capabilities linked in Application Links. The retrieved items are cached.
 */
public class RemoteMenuItems implements InitializingBean, DisposableBean
{
    private final ApplicationLinkService applicationLinkService;
    private final RemoteApplications remoteApplications;
    private final EventPublisher eventPublisher;
    private final RemoteVisibleMenuKeys remoteVisibleMenuKeys;

    public RemoteMenuItems(ApplicationLinkService applicationLinkService,
                           RemoteApplications remoteApplications,
                           EventPublisher eventPublisher, RemoteVisibleMenuKeys remoteVisibleMenuKeys)
    {
        this.applicationLinkService = applicationLinkService;
        this.remoteApplications = remoteApplications;
        this.eventPublisher = eventPublisher;
        this.remoteVisibleMenuKeys = remoteVisibleMenuKeys;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception
    {
        remoteMenuItems.reset();
        eventPublisher.unregister(this);
    }

    /**
     * Cached navigation links of all navigation-aware remote applications, keyed by application link id,
     * menu key and navigation link id.
     */
    private final ResettableLazyReference<ImmutableMap<Pair<String, Pair<MenuItemKey, NavigationLinkId>>, NavigationLink>>
            remoteMenuItems = new ResettableLazyReference<ImmutableMap<Pair<String, Pair<MenuItemKey, NavigationLinkId>>,
                    NavigationLink>>()
    {

        // Key is (application link id, (menu key, link id)); menu home with link x from link id
        // abc gives (abc, (home, x)). ImmutableMap.Builder throws on a duplicate key when built,
        // so two identical identifiers would fail the whole fill.
        @Override
        protected ImmutableMap<Pair<String, Pair<MenuItemKey, NavigationLinkId>>, NavigationLink> create()
                throws Exception
        {
            ImmutableMap.Builder<Pair<String, Pair<MenuItemKey, NavigationLinkId>>, NavigationLink> results =
                    ImmutableMap.builder();
            for (ApplicationWithCapabilities navigationAwareApplication :
                    remoteApplications.capableOf(CapabilityKey.NAVIGATION))
            {
                Map<String, Collection<NavigationLink>> navigationLinks =
                        getNavigationLinksFromApplication(navigationAwareApplication);
                for (Map.Entry<String, Collection<NavigationLink>> navigationLinkEntry : navigationLinks.entrySet())
                {
                    for (NavigationLink navigationLink : navigationLinkEntry.getValue())
                    {
                        Pair<MenuItemKey, NavigationLinkId> navigationLinkIdentifier =
                                new Pair<MenuItemKey, NavigationLinkId>(new MenuItemKey(navigationLinkEntry.getKey()),
                                        new NavigationLinkId(navigationLink.getId()));

                        Pair<String, Pair<MenuItemKey, NavigationLinkId>> applicationSpecificNavigationLinkIdentifier =
                                new Pair<String, Pair<MenuItemKey, NavigationLinkId>>(navigationAwareApplication.getApplicationLinkId(),
                                        navigationLinkIdentifier);

                        results.put(applicationSpecificNavigationLinkIdentifier, navigationLink);
                    }
                }
            }
            return results.build();
        }
    };

    /**
     * The first call after a reset runs all remote fetches on the calling thread, and a failure
     * during that fill surfaces from this call.
     */
    @Nonnull
    public ImmutableMap<Pair<String, Pair<MenuItemKey, NavigationLinkId>>, NavigationLink> all()
    {
        return remoteMenuItems.get();
    }

    @EventListener
    public void onApplicationLinkEvent(ApplicationLinkEvent applicationLinkEvent)
    {
        remoteMenuItems.reset();
    }

    public Iterable<NavigationLink> visible(Predicate<NavigationLink> criteria)
    {
        // Per-user visibility: application link id, then menu key, then the visible link ids.
        final ImmutableMap<String, Map<MenuItemKey, Collection<NavigationLinkId>>> remoteVisibleMenuKeysOfCurrentUser =
                remoteVisibleMenuKeys.toCurrentUser();
        ImmutableMap<Pair<String, Pair<MenuItemKey, NavigationLinkId>>, NavigationLink> allRemoteMenuItems = all();
        // filterKeys is a lazy view, so the predicate runs only when the copy at the end iterates
        // it.
        Map<Pair<String, Pair<MenuItemKey, NavigationLinkId>>, NavigationLink> visibleMenuItems =
                Maps.filterKeys(allRemoteMenuItems,
                new Predicate<Pair<String, Pair<MenuItemKey, NavigationLinkId>>>()
                {
                    @Override
                    public boolean apply(Pair<String, Pair<MenuItemKey, NavigationLinkId>> input)
                    {
                        String applicationLinkId = input.left();
                        Pair<MenuItemKey, NavigationLinkId> navigationLinkKey = input.right();
                        MenuItemKey menuKey = navigationLinkKey.left();
                        NavigationLinkId navigationLinkId = navigationLinkKey.right();

                        Map<MenuItemKey, Collection<NavigationLinkId>> navigationLinkKeysForApplication =
                                remoteVisibleMenuKeysOfCurrentUser.get(applicationLinkId);
                        // An application missing from the user's visibility map hides all of its
                        // links.
                        if (navigationLinkKeysForApplication == null)
                        {
                            return false;
                        }

                        Collection<NavigationLinkId> visibleNavigationLinkIds =
                                navigationLinkKeysForApplication.get(menuKey);
                        // A link shows only if its id is listed under the same menu key: visible
                        // ids {x} under home keep (app, (home, x)) but drop (app, (home, y)) and
                        // (app, (other, x)).
                        return visibleNavigationLinkIds != null
                                && visibleNavigationLinkIds.contains(navigationLinkId);
                    }
                });

        // The caller's criteria run after visibility filtering; the result is an immutable copy in
        // the cached map's order.
        return ImmutableList.copyOf(Iterables.filter(visibleMenuItems.values(), criteria));
    }

    /**
     * Retrieve the navigation links provided by a Navigation-aware application.
     *
     * @return Navigation links, grouped by menu key
     */
    @Nonnull
    private Map<String, Collection<NavigationLink>> getNavigationLinksFromApplication(
            @Nonnull ApplicationWithCapabilities navigationAwareApplication)
    {
        // Uses the URL the application advertised for its navigation capability, and passes the
        // application's type on to the client.
        String navigationUrl = navigationAwareApplication.getCapabilityUrl(CapabilityKey.NAVIGATION);
        ApplicationLinkRequestFactory applicationLinkRequestFactory = getRequestFactoryFor(navigationAwareApplication);
        NavigationClient navigationClient = new RestNavigationClient(navigationUrl,
                applicationLinkRequestFactory);
        String applicationType =  navigationAwareApplication.getType();
        return navigationClient.getNavigationLinks(applicationType);
    }

    private ApplicationLinkRequestFactory getRequestFactoryFor(ApplicationWithCapabilities navigationAwareApplication)
    {
        try
        {
            // Requests go through the application link that reported this application, found by
            // the id stamped on it.
            return getApplicationLinkFor(navigationAwareApplication).createAuthenticatedRequestFactory();
        }
        catch (TypeNotInstalledException e)
        {
            // Rethrown unchecked, so it aborts the lazy fill in create() and surfaces from all()
            // or visible().
            throw new RuntimeException(e);
        }
    }

    private ApplicationLink getApplicationLinkFor(ApplicationWithCapabilities navigationAwareApplication)
            throws TypeNotInstalledException
    {
        return applicationLinkService.getApplicationLink(new ApplicationId(navigationAwareApplication.getApplicationLinkId()));
    }

}
