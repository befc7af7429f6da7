package com.atlassian.plugins.jquery;

import com.atlassian.jquery.condition.SiteDarkFeatureEnabledUrlReadingCondition;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugins.host.Host;
import com.atlassian.plugins.host.HostUrlBuilder;
import com.atlassian.plugins.host.LoadedPlugin;
import com.atlassian.sal.api.features.DarkFeatureManager;

import java.util.Map;

/**
 * README example: the host's web-resource system's part for the two dark feature conditions. It loads this
 * plug-in in the host, enables one feature for all users, then, for an enabled and a disabled key, initialises each
 * condition, builds the resource URL's query string with it and asks whether the resource is displayed.
 */
public class ConditionExample
{
    public static void main(String[] args) throws Exception
    {
        System.setProperty("host.port", "0");
        Host host = new Host();
        host.start();
        try
        {
            LoadedPlugin plugin = (LoadedPlugin) host.getService(PluginAccessor.class).getPlugin("com.atlassian.plugins.jquery");
            plugin.getContext().getBean(DarkFeatureManager.class).enableFeatureForAllUsers("example.enabled");
            for (String featureKey : new String[]{"example.enabled", "example.disabled"})
            {
                show(host, plugin, IsDarkFeatureEnabledUrlReadingCondition.class, Map.of("key", featureKey));
                show(host, plugin, SiteDarkFeatureEnabledUrlReadingCondition.class, Map.of("featureKey", featureKey));
            }
            show(host, plugin, IsDarkFeatureEnabledUrlReadingCondition.class, Map.of("key", " "));
        }
        finally
        {
            host.stop();
        }
    }

    private static void show(Host host, LoadedPlugin plugin, Class<? extends UrlReadingCondition> type,
                             Map<String, String> params)
    {
        UrlReadingCondition condition = (UrlReadingCondition) host.create(plugin, type);
        try
        {
            condition.init(params);
        }
        catch (RuntimeException e)
        {
            System.out.println(type.getSimpleName() + " " + params + ": init failed: " + e.getMessage());
            return;
        }
        HostUrlBuilder url = new HostUrlBuilder();
        condition.addToUrl(url);
        boolean display = condition.shouldDisplay(HostUrlBuilder.queryParams(url.toQueryString()));
        System.out.println(type.getSimpleName() + " " + params + ": query '" + url.toQueryString() + "', display " + display);
    }
}
