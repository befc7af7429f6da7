// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin.event.events;

/**
 * Published once the plug-in framework has started every plug-in.
 */
public class PluginFrameworkDelayedEvent
{
}
