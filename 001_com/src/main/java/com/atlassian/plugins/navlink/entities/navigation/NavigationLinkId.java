package com.atlassian.plugins.navlink.entities.navigation;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * The ID of a navigation link within its application. In JSON it is the plain string.
 */
public class NavigationLinkId {
    private final String id;

    public NavigationLinkId(String id) {
        this.id = id;
    }

    @JsonValue
    public String get() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NavigationLinkId && id.equals(((NavigationLinkId) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
