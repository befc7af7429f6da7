/*
 * Two anonymous-allowed JSON GET endpoints that group navigation links by menu key. "visible"
 * returns, for the requesting user, only the ids of the links the service reports as visible.
 * "items" returns the full entities for every link without checking visibility. Each request
 * builds its own HashMap, and getOrCreateList collects the links that share a key into one list.
 */
package com.atlassian.plugins.navlink.provider.rest.navigation;

import com.atlassian.plugins.navlink.entities.navigation.MenuItemKey;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLinkEntity;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLinkId;
import com.atlassian.plugins.navlink.provider.services.navigation.NavigationLinkService;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.user.UserManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/")
@AnonymousAllowed
public class NavigationResource {
    private final UserManager userManager;
    private final NavigationLinkService navigationLinkService;

    public NavigationResource(UserManager userManager, NavigationLinkService navigationLinkService) {
        this.userManager = userManager;
        this.navigationLinkService = navigationLinkService;
    }

    @GET
    @Path("visible")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getVisible(@Context HttpServletRequest request) {

        Map<MenuItemKey, List<NavigationLinkId>> visible = new HashMap<MenuItemKey, List<NavigationLinkId>>();
        // The name is passed to the service as is. The USER case in isVisibleTo treats a null name
        // as not signed in, and the ALL case still admits it.
        String username = userManager.getRemoteUsername(request);
        List<NavigationLinkEntity> navigationLinks = navigationLinkService.getAllVisibleNavigationLinks(username);

        for (NavigationLinkEntity navigationLinkEntity : navigationLinks) {
            // Example: links A and B under key k1 and C under k2 give {k1: [idA, idB], k2: [idC]}.
            // Ids within a list keep the service's order.
            getOrCreateList(visible, navigationLinkEntity.getKey()).add(navigationLinkEntity.getId());
        }

        return Response.ok(visible).build();
    }

    @GET
    @Path("items")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getItems() {
        // Unlike getVisible, no user is looked up here, so every caller receives every link in
        // full.
        Map<MenuItemKey, List<NavigationLinkEntity>> links = new HashMap<MenuItemKey, List<NavigationLinkEntity>>();
        Iterable<NavigationLinkEntity> navigationLinks = navigationLinkService.getNavigationLinks();

        for (NavigationLinkEntity navigationLink : navigationLinks) {
            getOrCreateList(links, navigationLink.getKey()).add(navigationLink);
        }
        return Response.ok(links).build();
    }

    @Nonnull
    private <T> List<T> getOrCreateList(@Nonnull final Map<MenuItemKey, List<T>> map, @Nonnull MenuItemKey mapKey) {
        List<T> navigationLinkEntityList = map.get(mapKey);
        if (navigationLinkEntityList == null) {
            navigationLinkEntityList = new LinkedList<T>();
            map.put(mapKey, navigationLinkEntityList);
        }
        return navigationLinkEntityList;
    }

}
