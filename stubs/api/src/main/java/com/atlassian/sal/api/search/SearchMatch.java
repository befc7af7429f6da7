// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.search;

import java.util.Date;

/** One thing that a search found. */
public interface SearchMatch
{
    String getUrl();

    String getTitle();

    String getExcerpt();

    Date getLastModificationDate();
}
