// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin.webresource.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

/**
 * A web-resource condition that is decided when the resource URL is built (addToUrl) and read back when the URL is
 * served (shouldDisplay).
 */
public interface UrlReadingCondition
{
    void init(Map<String, String> params) throws PluginParseException;

    void addToUrl(UrlBuilder urlBuilder);

    boolean shouldDisplay(QueryParams params);
}
