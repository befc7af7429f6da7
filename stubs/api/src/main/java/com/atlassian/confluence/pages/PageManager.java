// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.confluence.pages;

public interface PageManager
{
    /** @return the page with that content ID, or null */
    Page getPage(long id);
}
