// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin;

public class PluginInformation
{
    private final String version;

    public PluginInformation(String version)
    {
        this.version = version;
    }

    public String getVersion()
    {
        return version;
    }
}
