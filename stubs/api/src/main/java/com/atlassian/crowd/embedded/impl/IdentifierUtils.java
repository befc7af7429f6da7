// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.crowd.embedded.impl;

import java.util.Locale;

public final class IdentifierUtils
{
    private IdentifierUtils()
    {
    }

    /** The identifier (a user or group name) in the lower case that lookups compare. */
    public static String toLowerCase(String identifier)
    {
        return identifier.toLowerCase(Locale.ENGLISH);
    }
}
