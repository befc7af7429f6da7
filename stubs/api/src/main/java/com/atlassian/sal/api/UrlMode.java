// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api;

public enum UrlMode
{
    /** The URL relative to the host: the context path, e.g. "/wiki", or "" at the root. */
    RELATIVE
}
