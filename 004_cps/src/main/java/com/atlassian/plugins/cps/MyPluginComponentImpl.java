/*
 * Returns the fixed name "myComponent" for the MyPluginComponent interface.
 */
package com.atlassian.plugins.cps;

public class MyPluginComponentImpl implements MyPluginComponent
{
    public String getName()
    {
        return "myComponent";
    }
}
