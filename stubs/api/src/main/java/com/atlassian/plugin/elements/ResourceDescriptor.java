// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin.elements;

import java.util.Map;

/** A resource element of a plug-in descriptor: type, name, location and its parameters. */
public class ResourceDescriptor
{
    private final String type;
    private final String name;
    private final String location;
    private final Map<String, String> parameters;

    public ResourceDescriptor(String type, String name, String location, Map<String, String> parameters)
    {
        this.type = type;
        this.name = name;
        this.location = location;
        this.parameters = parameters;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getLocation()
    {
        return location;
    }

    public String getParameter(String key)
    {
        return parameters.get(key);
    }
}
