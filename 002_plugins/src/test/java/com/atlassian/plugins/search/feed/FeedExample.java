/*
 * Builds two fixed search matches and prints them as one feed per requested type, each followed by
 * a blank line; the match helper is shared with the marshaller test.
 */
package com.atlassian.plugins.search.feed;

import com.atlassian.sal.api.search.SearchMatch;
import com.atlassian.sal.api.search.SearchResults;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/**
 * README example: writes two search matches as a feed of each type given as an argument (default: rss_2.0 and
 * atom_1.0).
 */
public class FeedExample
{
    public static void main(String[] args) throws Exception
    {
        SearchResults results = new SearchResults(List.of(
                match("https://wiki.example.com/pages/1", "Release notes", "What changed in 2.0", new Date(1700000000000L)),
                match("https://wiki.example.com/pages/2", "Upgrade guide", "How to upgrade to 2.0", new Date(1700100000000L))));
        // Auto-flush on println writes each feed out as soon as its trailing newline is printed.
        PrintWriter out = new PrintWriter(System.out, true);
        // Each argument is taken as a ROME feed type name; with no arguments, RSS 2.0 and Atom 1.0
        // are written.
        for (String feedType : args.length == 0 ? new String[]{"rss_2.0", "atom_1.0"} : args)
        {
            new RomeFeedMarshallerFactory().create(feedType)
                    .marshalTo(results, "https://wiki.example.com/search?q=2.0", "Search for 2.0", out);
            out.println();
        }
    }

    static SearchMatch match(String url, String title, String excerpt, Date lastModified)
    {
        // An anonymous SearchMatch that returns exactly the given values, null ones included.
        return new SearchMatch()
        {
            public String getUrl()
            {
                return url;
            }

            public String getTitle()
            {
                return title;
            }

            public String getExcerpt()
            {
                return excerpt;
            }

            public Date getLastModificationDate()
            {
                return lastModified;
            }
        };
    }
}
