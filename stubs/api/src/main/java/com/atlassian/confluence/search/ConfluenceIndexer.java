// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.confluence.search;

import com.atlassian.confluence.pages.Page;

public interface ConfluenceIndexer
{
    /** Queues the content for re-indexing. */
    void reIndex(Page content);
}
