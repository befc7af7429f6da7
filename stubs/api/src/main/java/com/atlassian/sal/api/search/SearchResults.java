// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.search;

import java.util.List;

/** The matches of a search. */
public class SearchResults
{
    private final List<SearchMatch> matches;

    public SearchResults(List<SearchMatch> matches)
    {
        this.matches = matches;
    }

    public List<SearchMatch> getMatches()
    {
        return matches;
    }
}
