/*
 * Builds the template data for the site-wide feature management page. It asks the
 * DarkFeatureManager for the features enabled for the current user and splits their keys by scope
 * into a read-only set and a modifiable set, then merges both into the caller's context.
 * SiteDarkFeaturesServlet creates a new instance from getContextProvider.
 */
package com.atlassian.plugins.features.ui;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.features.EnabledDarkFeatures;
import com.atlassian.sal.api.features.FeatureKeyScope;
import com.atlassian.sal.api.features.FeatureKeyScopePredicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Map;

/**
 * ContextProvider for the soy templates associated with the Site Feature Management screen
 */
public class SiteDarkFeatureContextProvider implements ContextProvider {
    private final DarkFeatureManager darkFeatureManager;

    public SiteDarkFeatureContextProvider(DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }

    /**
     * No parameters are read; the manager passed to the constructor is the only state.
     */
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        EnabledDarkFeatures enabledDarkFeatures = darkFeatureManager.getFeaturesEnabledForCurrentUser();
        // Keys enabled in the ALL_USERS_READ_ONLY scope become readOnlyFeatures, and keys in the
        // ALL_USERS scope become modifiableFeatures.
        ImmutableSet<String> readOnlyFeatures = enabledDarkFeatures.getFeatureKeys(
                FeatureKeyScopePredicate.filterBy(FeatureKeyScope.ALL_USERS_READ_ONLY));
        ImmutableSet<String> modifiableFeatures = enabledDarkFeatures.getFeatureKeys(
                FeatureKeyScopePredicate.filterBy(FeatureKeyScope.ALL_USERS));
        // The caller's entries go in first and the two sets are added on top.
        // ImmutableMap.Builder.build throws IllegalArgumentException if the context already has a
        // readOnlyFeatures or modifiableFeatures key. Each set is copied into a mutable HashSet
        // before it goes to the template.
        return ImmutableMap.<String, Object>builder()
                .putAll(context)
                .put("readOnlyFeatures", Sets.newHashSet(readOnlyFeatures))
                .put("modifiableFeatures", Sets.newHashSet(modifiableFeatures))
                .build();
    }
}
