/*
 * Enumerates capability keys, each carrying the string used to identify that capability.
 */
package com.atlassian.plugins.navlink.client.capabilities;

public enum CapabilityKey
{
    NAVIGATION("navigation");

    private final String key;

    CapabilityKey(String key)
    {
        this.key = key;
    }

    public String getKey() { return key; }
}
