/*
 * Checks the Check helpers: each returns its argument when valid, null throws
 * NullPointerException, with the given name as message where asserted, and a blank string throws
 * IllegalArgumentException.
 */
package com.atlassian.plugins.util;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CheckTest
{
    @Test
    void checksPassValuesThroughAndRejectNullOrBlankOnes()
    {
        List<String> names = List.of("a", "b");
        assertSame(names, Check.contentsNotNull(names, "names"));
        assertEquals("x", Check.notNull("x", "x"));
        // The value is returned untrimmed; only an all-whitespace string counts as blank.
        assertEquals(" y ", Check.notBlank(" y ", "y"));

        // A null name still gives a message, the string "null".
        assertEquals("null", assertThrows(NullPointerException.class, () -> Check.notNull(null, null)).getMessage());
        assertEquals("names", assertThrows(NullPointerException.class,
                () -> Check.contentsNotNull(Arrays.asList("a", null), "names")).getMessage());
        assertThrows(NullPointerException.class, () -> Check.notBlank(null, "s"));
        assertEquals("s", assertThrows(IllegalArgumentException.class, () -> Check.notBlank(" \t", "s")).getMessage());
    }
}
