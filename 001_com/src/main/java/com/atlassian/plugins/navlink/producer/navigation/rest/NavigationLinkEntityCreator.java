/*
 * Builds test link entities that differ only by key, every other field being the same fixed
 * placeholder, so key-based behaviour can be checked alone.
 */
package com.atlassian.plugins.navlink.producer.navigation.rest;

import javax.annotation.Nonnull;

/**
 * Helper class
 */
public class NavigationLinkEntityCreator {

    public static NavigationLinkEntity createByKey(@Nonnull final String key) {
        return new NavigationLinkEntity(
                new NavigationLinkId("id"),
                new MenuItemKey(key),
                "link",
                "label",
                "tooltip",
                "description",
                "iconUrl",
                10,
                20);
    }
}
