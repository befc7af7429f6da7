// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.plugin.util;

import java.util.Comparator;

/** Compares versions such as "4.1.1" part by part, numerically; a missing part counts as 0. */
public class VersionStringComparator implements Comparator<String>
{
    @Override
    public int compare(String version, String other)
    {
        String[] parts = version.split("[.-]");
        String[] otherParts = other.split("[.-]");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++)
        {
            int result = Long.compare(number(parts, i), number(otherParts, i));
            if (result != 0)
            {
                return result;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int index)
    {
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
