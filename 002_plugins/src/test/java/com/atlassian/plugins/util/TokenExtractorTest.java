/*
 * Checks how TokenExtractor splits a string. Each "$$key=value$$" token goes into the map from
 * getTokens, and all other text stays, in order, in getRemaining. A "$$" that does not open a
 * valid token, or a token that is never closed, is left in the text.
 */
package com.atlassian.plugins.util;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TokenExtractorTest
{
    @Test
    void extractsTokensAndKeepsTheRest()
    {
        TokenExtractor extractor = new TokenExtractor("a $$k=v$$ b $$other=2$$");
        assertEquals(Map.of("k", "v", "other", "2"), extractor.getTokens());
        assertEquals("a  b ", extractor.getRemaining());
    }

    @Test
    void invalidTokenKeepsItsDelimiter()
    {
        // The first '=' lies after the second "$$", so the first "$$" stays as text and the second opens a token.
        TokenExtractor extractor = new TokenExtractor("cost $$5 $$k=v$$");
        assertEquals("cost $$5 ", extractor.getRemaining());
        assertEquals(Map.of("k", "v"), extractor.getTokens());
        TokenExtractor unclosed = new TokenExtractor("x $$k=v");
        assertEquals(Map.of(), unclosed.getTokens());
        assertEquals("x $$k=v", unclosed.getRemaining());
    }

    @Test
    void repeatedKeyKeepsItsLastValue()
    {
        // Two adjacent tokens share a key, and the later value overwrites the earlier one.
        assertEquals(Map.of("k", "2"), new TokenExtractor("$$k=1$$$$k=2$$").getTokens());
    }
}
