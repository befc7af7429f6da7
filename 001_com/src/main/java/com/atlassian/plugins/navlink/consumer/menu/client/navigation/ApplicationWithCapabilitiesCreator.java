/*
 * Test helper that builds ApplicationWithCapabilities fixtures with fixed placeholder identity
 * fields, either with no capabilities or with only the navigation capability, which points at a
 * fixed example endpoint.
 */
package com.atlassian.plugins.navlink.consumer.menu.client.navigation;

import com.atlassian.plugins.navlink.consumer.menu.client.capabilities.CapabilityKey;
import com.atlassian.plugins.navlink.producer.capabilities.ApplicationWithCapabilities;

import java.util.Collections;
import java.util.Map;

public class ApplicationWithCapabilitiesCreator
{
    /**
     * Package-visible, so tests in this package can refer to the URL given to the navigation
     * capability.
     */
    static final String DEFAULT_NAVIGATION_ENDPOINT = "http://example.com/navigation/rest/endpoint";

    public static ApplicationWithCapabilities create()
    {
        return createWithCapabilities( Collections.<String, String>emptyMap() );
    }

    public static ApplicationWithCapabilities createWithNavigationCapability()
    {
        return createWithCapabilities( Collections.singletonMap( CapabilityKey.NAVIGATION.getKey(),
                                                                DEFAULT_NAVIGATION_ENDPOINT ) );
    }

    public static ApplicationWithCapabilities createWithCapabilities( Map<String, String> capabilities )
    {
        // Every fixture gets the same values for the other four arguments, so two fixtures differ
        // only in their capability maps.
        return new ApplicationWithCapabilities( "application-link-id", "id", "name", "type", capabilities );
    }
}
