// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.features;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

/** The enabled feature keys, by the scope each was enabled in. */
public class EnabledDarkFeatures
{
    private final Map<FeatureKeyScope, Set<String>> featureKeys;

    public EnabledDarkFeatures(Map<FeatureKeyScope, Set<String>> featureKeys)
    {
        this.featureKeys = featureKeys;
    }

    /** Every enabled key, whatever its scope. */
    public Set<String> getFeatureKeySet()
    {
        return getFeatureKeys(scope -> true);
    }

    /** The keys enabled in the scopes that the criteria accept. */
    public ImmutableSet<String> getFeatureKeys(Predicate<FeatureKeyScope> criteria)
    {
        ImmutableSet.Builder<String> keys = ImmutableSet.builder();
        featureKeys.forEach((scope, keysInScope) -> {
            if (criteria.apply(scope))
            {
                keys.addAll(keysInScope);
            }
        });
        return keys.build();
    }
}
