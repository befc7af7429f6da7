// Stand-in for the host product's web-resource system: web-resource modules of the loaded plug-ins and their resources.
package com.atlassian.plugins.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class WebResources
{
    private final PluginAccessor pluginAccessor;

    public WebResources(PluginAccessor pluginAccessor)
    {
        this.pluginAccessor = pluginAccessor;
    }

    /** The web-resource module with the complete key "plugin-key:module-key", or null. */
    public Element module(String completeKey)
    {
        LoadedPlugin plugin = plugin(completeKey);
        if (plugin != null)
        {
            for (Element module : plugin.modules("web-resource"))
            {
                if (module.getAttribute("key").equals(completeKey.substring(completeKey.indexOf(':') + 1)))
                {
                    return module;
                }
            }
        }
        return null;
    }

    /** The resources of that type of the module and of the modules it depends on, dependencies first. */
    public List<URL> resources(String completeKey, String type)
    {
        List<URL> urls = new ArrayList<>();
        for (String key : withDependencies(completeKey))
        {
            LoadedPlugin plugin = plugin(key);
            for (Element resource : LoadedPlugin.children(module(key), "resource"))
            {
                if (resource.getAttribute("type").equals(type))
                {
                    URL url = plugin.getResource(resource.getAttribute("location"));
                    if (url == null)
                    {
                        throw new IllegalStateException("No resource " + resource.getAttribute("location") + " in " + key);
                    }
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /** The module's complete key after the keys of the modules it depends on, transitively. */
    public Set<String> withDependencies(String completeKey)
    {
        Set<String> keys = new LinkedHashSet<>();
        addWithDependencies(completeKey, keys);
        return keys;
    }

    private void addWithDependencies(String completeKey, Set<String> keys)
    {
        Element module = module(completeKey);
        if (module == null)
        {
            throw new IllegalArgumentException("No web-resource module " + completeKey);
        }
        if (keys.contains(completeKey))
        {
            return;
        }
        for (Element dependency : LoadedPlugin.children(module, "dependency"))
        {
            addWithDependencies(dependency.getTextContent().trim(), keys);
        }
        keys.add(completeKey);
    }

    private LoadedPlugin plugin(String completeKey)
    {
        int colon = completeKey.indexOf(':');
        Plugin plugin = colon < 0 ? null : pluginAccessor.getPlugin(completeKey.substring(0, colon));
        return plugin instanceof LoadedPlugin ? (LoadedPlugin) plugin : null;
    }
}
