/*
 * Creates a new RomeFeedMarshaller for every call, passing the feed type string through unchanged,
 * so no instance is shared.
 */
package com.atlassian.plugins.search.feed;

import com.atlassian.plugins.search.SearchResultsMarshaller;
import com.atlassian.plugins.search.SearchResultsMarshallerFactory;

public class RomeFeedMarshallerFactory implements SearchResultsMarshallerFactory
{
    public SearchResultsMarshaller create(String feedType)
    {
        return new RomeFeedMarshaller(feedType);
    }
}
