// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.webresource.api;

public enum UrlMode
{
    /** Whatever the page needs: here, URLs relative to the host. */
    AUTO
}
