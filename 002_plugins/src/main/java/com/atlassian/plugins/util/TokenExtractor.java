/*
 * Splits the string once, at construction, into $$key=value$$ tokens and the leftover text; the
 * getters only return what parse stored.
 */
package com.atlassian.plugins.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Extracts tokens out of a string and presents them as a map
 * 
 */
public class TokenExtractor
{
    private static final String TOKEN_DELIM = "$$";
    private static final String KEY_VALUE_DELIM = "=";

    private String str;

    private Map<String, String> tokens = new HashMap<String, String>();
    private String remaining;

    public TokenExtractor(String str)
    {
        this.str = str;
        parse();
    }

    private void parse()
    {
        int position = 0;
        StringBuilder remaining = new StringBuilder();

        while(true)
        {
            // Each loop pass handles one $$ opener; when none is left, the rest of the string
            // becomes the leftover text and parsing ends.
            int tokenStart = str.indexOf(TOKEN_DELIM, position);
            if(tokenStart == -1)
            {
                remaining.append(str.substring(position, str.length()));
                this.remaining = remaining.toString();
                return;
            }

            // is there a valid token here?
            int keyValDelim = str.indexOf(KEY_VALUE_DELIM, tokenStart);
            int tokenEnd = str.indexOf(TOKEN_DELIM, tokenStart + TOKEN_DELIM.length());
            // The = must come before the closing $$, so "a$$k=v$$b" gives key k, value v and
            // leftover "ab"; a repeated key keeps its last value.
            if(keyValDelim != -1 && tokenEnd != -1 && tokenEnd > keyValDelim)
            {
                // valid token
                tokens.put(str.substring(tokenStart + TOKEN_DELIM.length(), keyValDelim),
                    str.substring(keyValDelim + KEY_VALUE_DELIM.length(), tokenEnd));
                remaining.append(str.substring(position, tokenStart));
                position = tokenEnd + TOKEN_DELIM.length();
            }
            else
            {
                // invalid token
                remaining.append(str.substring(position, tokenStart + TOKEN_DELIM.length()));
                // An opener without a following = and closing $$ stays in the leftover text as it
                // is, and scanning resumes just after it, so "x$$y" leaves "x$$y".
                position = tokenStart + TOKEN_DELIM.length();
            }
        }
    }

    public Map<String, String> getTokens()
    {
        return tokens;
    }

    public String getRemaining()
    {
        return remaining;
    }
}
