package com.atlassian.plugins.navlink.entities.navigation;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * The key of the menu that a navigation link belongs to, e.g. "home". In JSON it is the plain string, also as a map
 * key.
 */
public class MenuItemKey {
    private final String key;

    public MenuItemKey(String key) {
        this.key = key;
    }

    @JsonValue
    public String get() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MenuItemKey && key.equals(((MenuItemKey) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
