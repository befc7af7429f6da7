// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.features;

import java.util.regex.Pattern;

/** A feature key is not empty and holds only letters, digits, '.', '-' and '_'. */
public final class ValidFeatureKeyPredicate
{
    private static final Pattern VALID_FEATURE_KEY = Pattern.compile("[A-Za-z0-9._-]+");

    private ValidFeatureKeyPredicate()
    {
    }

    public static boolean isValidFeatureKey(String featureKey)
    {
        return featureKey != null && VALID_FEATURE_KEY.matcher(featureKey).matches();
    }

    /** @throws IllegalArgumentException if the key is not a valid feature key */
    public static String checkFeatureKey(String featureKey)
    {
        if (!isValidFeatureKey(featureKey))
        {
            throw new IllegalArgumentException("Invalid feature key '" + featureKey + "'");
        }
        return featureKey;
    }
}
