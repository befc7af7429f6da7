/*
 * Writes two fixed matches as RSS 2.0 and as Atom 1.0 and parses each output back with ROME. Type,
 * title, link and the second entry must survive the round trip. A second test checks what an
 * unknown feed type does.
 */
package com.atlassian.plugins.search.feed;

import com.atlassian.sal.api.search.SearchResults;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RomeFeedMarshallerTest
{
    private final SearchResults results = new SearchResults(List.of(
            FeedExample.match("https://wiki.example.com/pages/1", "Release notes", "What changed", new Date(1700000000000L)),
            FeedExample.match("https://wiki.example.com/pages/2", "Upgrade guide", "How to upgrade", new Date(1700100000000L))));

    @Test
    void writesOneEntryPerMatchInEachFeedType() throws Exception
    {
        for (String feedType : new String[]{"rss_2.0", "atom_1.0"})
        {
            StringWriter written = new StringWriter();
            new RomeFeedMarshallerFactory().create(feedType).marshalTo(results, "https://wiki.example.com/search", "Search", written);

            // Parsing the written text proves it is a well-formed feed, and the next check proves
            // it is of the requested type.
            SyndFeed feed = new SyndFeedInput().build(new StringReader(written.toString()));
            assertEquals(feedType, feed.getFeedType());
            assertEquals("Search", feed.getTitle());
            assertEquals("https://wiki.example.com/search", feed.getLink());
            // The second entry is checked, which shows entries keep the order of the matches.
            SyndEntry second = feed.getEntries().get(1);
            assertEquals(2, feed.getEntries().size());
            assertEquals("Upgrade guide", second.getTitle());
            assertEquals("https://wiki.example.com/pages/2", second.getLink());
            assertEquals("How to upgrade", second.getDescription().getValue());
            assertEquals(new Date(1700100000000L), second.getPublishedDate());
        }
    }

    @Test
    void unknownFeedTypeFailsAsTheFeedLibraryFails()
    {
        // The test expects the feed library's own IllegalArgumentException and message, not an
        // IOException.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new RomeFeedMarshallerFactory()
                .create("rss_9.9").marshalTo(results, "https://wiki.example.com/search", "Search", new StringWriter()));
        assertEquals("Invalid feed type [rss_9.9]", e.getMessage());
    }
}
