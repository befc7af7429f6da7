package com.atlassian.plugins.search;

import com.atlassian.sal.api.search.SearchResults;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes search results in some textual form to a caller-supplied writer.
 */
public interface SearchResultsMarshaller
{
    /**
     * Marshals the given {@code searchResults} to the given writer
     * @throws IOException
     */
    void marshalTo(SearchResults searchResults, String searchUrl, String feedTitle, Writer writer) throws IOException;
}
