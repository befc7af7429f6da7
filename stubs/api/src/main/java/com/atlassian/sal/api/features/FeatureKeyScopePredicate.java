// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.features;

import com.google.common.base.Predicate;

public final class FeatureKeyScopePredicate implements Predicate<FeatureKeyScope>
{
    private final FeatureKeyScope scope;

    private FeatureKeyScopePredicate(FeatureKeyScope scope)
    {
        this.scope = scope;
    }

    public static FeatureKeyScopePredicate filterBy(FeatureKeyScope scope)
    {
        return new FeatureKeyScopePredicate(scope);
    }

    @Override
    public boolean apply(FeatureKeyScope featureKeyScope)
    {
        return scope == featureKeyScope;
    }
}
