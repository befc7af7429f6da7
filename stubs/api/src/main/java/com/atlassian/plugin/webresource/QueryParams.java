// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin.webresource;

/** The query parameters of a web-resource URL. */
public interface QueryParams
{
    String get(String key);
}
