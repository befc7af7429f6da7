package com.atlassian.plugins.navlink.client.navigation;

import com.atlassian.plugins.navlink.entities.navigation.MenuItemKey;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLink;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLinkId;

import java.util.Collection;
import java.util.Map;

/**
 * Accesses the Navigation REST API of a remote application.
 */
public interface NavigationClient
{
    /**
     * @return the IDs of the links that the current user may see there, by menu key; empty when they cannot be had
     */
    Map<MenuItemKey, Collection<NavigationLinkId>> getVisibleNavigationLinkKeys();

    /**
     * @param applicationType the type of the remote application, which each link carries
     * @return all its navigation links, by menu key; empty when they cannot be had
     */
    Map<String, Collection<NavigationLink>> getNavigationLinks(String applicationType);
}
