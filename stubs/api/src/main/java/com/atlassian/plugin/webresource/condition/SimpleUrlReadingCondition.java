// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin.webresource.condition;

import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.url.UrlBuilder;

/** A URL-reading condition whose truth is carried in the URL as queryKey=true. */
public abstract class SimpleUrlReadingCondition implements UrlReadingCondition
{
    @Override
    public void addToUrl(UrlBuilder urlBuilder)
    {
        if (isConditionTrue())
        {
            urlBuilder.addToQueryString(queryKey(), "true");
        }
    }

    @Override
    public boolean shouldDisplay(QueryParams params)
    {
        return Boolean.parseBoolean(params.get(queryKey()));
    }

    protected abstract boolean isConditionTrue();

    protected abstract String queryKey();
}
