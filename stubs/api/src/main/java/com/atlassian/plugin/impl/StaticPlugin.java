// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin.impl;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.elements.ResourceDescriptor;

import java.io.InputStream;
import java.util.List;

/** A plug-in that is part of the host itself: its files are the host's web application's. */
public class StaticPlugin implements Plugin
{
    private final String key;
    private final PluginInformation pluginInformation;

    public StaticPlugin(String key, PluginInformation pluginInformation)
    {
        this.key = key;
        this.pluginInformation = pluginInformation;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public PluginInformation getPluginInformation()
    {
        return pluginInformation;
    }

    @Override
    public List<ResourceDescriptor> getResourceDescriptors()
    {
        return List.of();
    }

    @Override
    public InputStream getResourceAsStream(String name)
    {
        return null;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
