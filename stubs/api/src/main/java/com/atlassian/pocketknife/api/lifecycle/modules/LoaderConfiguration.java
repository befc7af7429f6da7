// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.pocketknife.api.lifecycle.modules;

import com.atlassian.plugin.Plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Which plug-in gets modules at run time, and the descriptor files (in that plug-in) that declare them. */
public class LoaderConfiguration
{
    private final Plugin plugin;
    private final List<String> pathsToAuxAtlassianPluginXMLs = new ArrayList<>();

    public LoaderConfiguration(Plugin plugin)
    {
        this.plugin = plugin;
    }

    public void addPathsToAuxAtlassianPluginXMLs(String... paths)
    {
        pathsToAuxAtlassianPluginXMLs.addAll(Arrays.asList(paths));
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    public List<String> getPathsToAuxAtlassianPluginXMLs()
    {
        return pathsToAuxAtlassianPluginXMLs;
    }
}
