/*
 * Holds one application as the capabilities resource publishes it: its ID, name, type and a map
 * from capability key to that capability's URL, such as "navigation" to the navigation REST base.
 */
package com.atlassian.plugins.navlink.entities.capabilities;

import java.util.Map;

/**
 * An application and its capabilities, as the capabilities resource publishes them: the capabilities map a capability
 * key to its URL.
 */
public class ApplicationWithCapabilitiesEntity {
    private String id;
    private String name;
    private String type;
    /**
     * Keyed by the capability key's string; null on an instance made with the no-argument
     * constructor until set.
     */
    private Map<String, String> capabilities;

    /**
     * The no-argument constructor and setters let bean-style JSON binding fill an instance field
     * by field.
     */
    public ApplicationWithCapabilitiesEntity() {
    }

    public ApplicationWithCapabilitiesEntity(String id, String name, String type, Map<String, String> capabilities) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.capabilities = capabilities;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getCapabilities() {
        return capabilities;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCapabilities(Map<String, String> capabilities) {
        this.capabilities = capabilities;
    }
}
