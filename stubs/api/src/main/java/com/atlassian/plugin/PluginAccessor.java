// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin;

import java.util.Collection;

public interface PluginAccessor
{
    Collection<Plugin> getEnabledPlugins();

    Plugin getPlugin(String key);
}
