package com.atlassian.plugins.navlink.provider.services.navigation;

import com.atlassian.plugins.navlink.entities.navigation.NavigationLinkEntity;

import java.util.List;

/**
 * The navigation links that this application offers.
 */
public interface NavigationLinkService {
    Iterable<NavigationLinkEntity> getNavigationLinks();

    /**
     * @param username the user, or null for an anonymous user
     * @return the links that the user may see
     */
    List<NavigationLinkEntity> getAllVisibleNavigationLinks(String username);
}
