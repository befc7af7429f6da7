package com.atlassian.plugins.search;

/**
 * Maps a feed type name to a marshaller that writes that format.
 */
public interface SearchResultsMarshallerFactory
{
    /**
     * @param feedType The feed type
     */
    SearchResultsMarshaller create(String feedType);
}
