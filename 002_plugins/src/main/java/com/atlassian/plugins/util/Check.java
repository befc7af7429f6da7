/*
 * Static argument guards that return their input when it passes and throw otherwise, so a check
 * and an assignment fit in one expression.
 */
package com.atlassian.plugins.util;

public final class Check
{
    public static <T> T notNull(T reference, Object errorMessage)
    {
        if (reference == null)
        {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
    
    public static <T> Iterable<T> contentsNotNull(Iterable<T> iterable, Object errorMessage)
    {
        notNull(iterable, errorMessage);

        for (T element : iterable)
        {
            // A null element throws NullPointerException with the same message, while an empty
            // iterable passes.
            notNull(element, errorMessage);
        }

        return iterable;
    }

    public static String notBlank(String str, Object errorMessage)
    {
        notNull(str, errorMessage);
        
        // A whitespace-only string such as "  " fails with IllegalArgumentException, while null
        // fails earlier with NullPointerException.
        if (str.length() == 0 || str.trim().length() == 0)
        {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return str;
    }

}
