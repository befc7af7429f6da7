package com.atlassian.plugins.navlink.entities.capabilities;

import com.atlassian.plugins.navlink.client.capabilities.CapabilityKey;

import java.util.Map;

/**
 * Describes an application and - optionally - its capabilities
 */
public class ApplicationWithCapabilities {
    private final String applicationLinkId;
    private final String id;
    private final String name;
    private final String type;
    private final Map<String, String> capabilities;

    public ApplicationWithCapabilities(final String applicationLinkId, final String id,
                                       final String name, final String type,
                                       final Map<String, String> capabilities) {
        this.applicationLinkId = applicationLinkId;
        this.id = id;
        this.name = name;
        this.type = type;
        this.capabilities = capabilities;
    }

    /**
     * Returns the application Link ID.
     *
     * @return the application link id
     */
    public String getApplicationLinkId() {
        return applicationLinkId;
    }

    /**
     * Returns the application ID.
     *
     * @return the application id
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the application name.
     *
     * @return the application name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the application type.
     *
     * @return the application type
     */
    public String getType() {
        return type;
    }

    /**
     * Returns true, if this application has reported a URL for the given capability.
     * See {@link CapabilityKey}.
     *
     * @param key the capability key
     * @return true, if this application is reporting it has the capability
     */
    public boolean hasCapability(CapabilityKey key) {
        return capabilities.containsKey(key.getKey());
    }

    /**
     * Returns the capability URL as reported by the application.
     * See {@link CapabilityKey}.
     *
     * @param key the capability key
     * @return the capability URL, or {@code null}
     */
    public String getCapabilityUrl(CapabilityKey key) {
        return capabilities.get(key.getKey());
    }
}
