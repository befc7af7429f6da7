// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.healthcheck.core;

/** What a health check is about. */
public enum Application
{
    Plugin
}
