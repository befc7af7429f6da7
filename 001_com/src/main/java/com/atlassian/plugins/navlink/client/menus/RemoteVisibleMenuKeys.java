/*
 * Supplies the navigation link ids visible to the current user, grouped by application link id and
 * then by menu key.
 */
package com.atlassian.plugins.navlink.client.menus;

import com.atlassian.plugins.navlink.entities.navigation.MenuItemKey;
import com.atlassian.plugins.navlink.entities.navigation.NavigationLinkId;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;

public interface RemoteVisibleMenuKeys
{
    ImmutableMap<String, Map<MenuItemKey, Collection<NavigationLinkId>>> toCurrentUser();
}
