/*
 * Audience levels a navigation link can be limited to, checked in
 * NavigationLinkEntityPredicates.isVisibleTo.
 */
package com.atlassian.plugins.navlink.entities.navigation;

public enum NavigationLinkVisibility {
    SYSADMIN,
    ADMIN,
    USER,
    ALL
}
