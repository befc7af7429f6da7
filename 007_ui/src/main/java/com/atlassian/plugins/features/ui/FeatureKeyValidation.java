package com.atlassian.plugins.features.ui;

import com.atlassian.sal.api.features.ValidFeatureKeyPredicate;

import java.util.function.Predicate;

/**
 * Services for validating a feature key for length and containing only valid characters.
 *
 * @see ValidFeatureKeyPredicate
 */
class FeatureKeyValidation {
    /**
     * Maximum length of a feature key.
     */
    static final int FEATURE_KEY_LENGTH_LIMIT = 200;

    /**
     * A predicate which tests that a given String is a valid feature key using the rules for valid feature key
     * characters and maximum length.
     */
    static final Predicate<String> VALID_FEATURE_KEY =
            (featureKey) -> ValidFeatureKeyPredicate.isValidFeatureKey(featureKey) &&
                    featureKey.length() <= FEATURE_KEY_LENGTH_LIMIT;
    /**
     * A predicate which tests that a given String can NOT be used as a feature key, i.e. the negation of
     * {@link #VALID_FEATURE_KEY}.
     */
    static final Predicate<String> INVALID_FEATURE_KEY = VALID_FEATURE_KEY.negate();

    /**
     * Holds only static predicates, so it is never instantiated. The length bound is inclusive: a
     * 200-character key passes and a 201-character key fails.
     */
    private FeatureKeyValidation() {
    }
}
