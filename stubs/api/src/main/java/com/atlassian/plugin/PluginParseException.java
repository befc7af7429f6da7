// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException
{
    public PluginParseException(String message)
    {
        super(message);
    }
}
