/*
 * Holds shared predicates that accept or reject feature keys, combining the SAL key-format check
 * with a length cap.
 */
package com.atlassian.plugins.features.rest;

import java.util.function.Predicate;

import static com.atlassian.sal.api.features.ValidFeatureKeyPredicate.isValidFeatureKey;

class FeatureKeyValidation
{
    static final int FEATURE_KEY_LENGTH_LIMIT = 200;
    /**
     * Short-circuits, so the length is read only for keys SAL accepts; a 201-character key fails.
     */
    static final Predicate<String> VALID_FEATURE_KEY = featureKey -> isValidFeatureKey(featureKey)
            && featureKey.length() <= FEATURE_KEY_LENGTH_LIMIT;
    static final Predicate<String> INVALID_FEATURE_KEY = VALID_FEATURE_KEY.negate();

    /**
     * Private so the class is used only through its static fields.
     */
    private FeatureKeyValidation()
    {
    }
}
