// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin;

import com.atlassian.plugin.elements.ResourceDescriptor;

import java.io.InputStream;
import java.util.List;

public interface Plugin
{
    String getKey();

    PluginInformation getPluginInformation();

    /** The plug-in's own resources, declared at the top of its descriptor. */
    List<ResourceDescriptor> getResourceDescriptors();

    /** A file of the plug-in, by its path in the plug-in; null when there is none. */
    InputStream getResourceAsStream(String name);
}
