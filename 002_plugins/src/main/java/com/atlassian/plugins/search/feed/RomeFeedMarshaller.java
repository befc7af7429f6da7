/*
 * Builds a ROME feed from search results and writes it in the feed type fixed at construction.
 * Title, description, link and URI come from the call's arguments. Each match becomes one entry in
 * result order, and the feed's published date is the newest modification date seen. Library write
 * errors leave as IOException.
 */
package com.atlassian.plugins.search.feed;

import com.atlassian.plugins.search.SearchResultsMarshaller;
import com.atlassian.sal.api.search.SearchMatch;
import com.atlassian.sal.api.search.SearchResults;
import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndContentImpl;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndEntryImpl;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndFeedImpl;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedOutput;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes search results as a syndication feed of the given ROME feed type, e.g. "rss_2.0" or "atom_1.0": one entry
 * per match.
 */
public class RomeFeedMarshaller implements SearchResultsMarshaller
{
    private final String feedType;

    public RomeFeedMarshaller(String feedType)
    {
        this.feedType = feedType;
    }

    public void marshalTo(SearchResults searchResults, String searchUrl, String feedTitle, Writer writer) throws IOException
    {
        SyndFeed feed = new SyndFeedImpl();
        feed.setFeedType(feedType);
        feed.setTitle(feedTitle);
        feed.setDescription(feedTitle);
        feed.setLink(searchUrl);
        feed.setUri(searchUrl);

        List<SyndEntry> entries = new ArrayList<SyndEntry>();
        Date newest = null;
        for (SearchMatch match : searchResults.getMatches())
        {
            SyndEntry entry = new SyndEntryImpl();
            entry.setTitle(match.getTitle());
            entry.setLink(match.getUrl());
            entry.setUri(match.getUrl());
            SyndContent excerpt = new SyndContentImpl();
            excerpt.setType("text/plain");
            excerpt.setValue(match.getExcerpt());
            entry.setDescription(excerpt);
            // Both entry dates use the last modification date, the only date a match offers.
            entry.setPublishedDate(match.getLastModificationDate());
            entry.setUpdatedDate(match.getLastModificationDate());
            entries.add(entry);
            // A null date never replaces a known one: dates null, d1, d2 (d2 later) leave newest
            // as null, then d1, then d2.
            if (newest == null || (match.getLastModificationDate() != null && match.getLastModificationDate().after(newest)))
            {
                newest = match.getLastModificationDate();
            }
        }
        feed.setEntries(entries);
        // Null when there are no matches or none has a date.
        feed.setPublishedDate(newest);

        try
        {
            new SyndFeedOutput().output(feed, writer);
        }
        catch (FeedException e)
        {
            // FeedException is wrapped so callers handle only IOException; runtime exceptions from
            // the library, such as the one for an unknown feed type, pass through unchanged.
            throw new IOException("Could not write the " + feedType + " feed", e);
        }
    }
}
