package com.atlassian.plugins.cps;

/**
 * A public interface for my component.
 */
public interface MyPluginComponent
{
    String getName();
}
