// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.webresource.api;

public interface WebResourceUrlProvider
{
    /** The URL of a resource of a web-resource module ("plugin-key:module-key"). */
    String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode);
}
