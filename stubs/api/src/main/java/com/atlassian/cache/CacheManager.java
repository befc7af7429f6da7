// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.cache;

public interface CacheManager
{
    /** Empties every cache, so that what is read next comes from the database. */
    void flushCaches();
}
