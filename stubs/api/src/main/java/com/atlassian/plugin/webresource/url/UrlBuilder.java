// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin.webresource.url;

/** Builds the query string of a web-resource URL. */
public interface UrlBuilder
{
    void addToQueryString(String key, String value);
}
