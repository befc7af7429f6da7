/*
 * Builds the template data for the per-user feature management page from the features enabled for
 * the current user. Features enabled site-wide go into the read-only set, whether their scope is
 * read-only or changeable for all users. Features enabled only for the current user go into the
 * modifiable set. Both sets are merged into the caller's context, and UserDarkFeaturesServlet
 * creates a new instance from getContextProvider.
 */
package com.atlassian.plugins.features.ui;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.features.EnabledDarkFeatures;
import com.atlassian.sal.api.features.FeatureKeyScope;
import com.atlassian.sal.api.features.FeatureKeyScopePredicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Map;

/**
 * ContextProvider for the soy templates associated with the User Feature Management screen
 */
public class UserDarkFeatureContextProvider implements ContextProvider {
    private final DarkFeatureManager darkFeatureManager;

    public UserDarkFeatureContextProvider(DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }

    /**
     * There are no parameters to read; the constructor sets all state.
     */
    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    public Map<String, Object> getContextMap(final Map<String, Object> context) {
        EnabledDarkFeatures enabledDarkFeatures = darkFeatureManager.getFeaturesEnabledForCurrentUser();

        // Predicates.or joins the two site-wide scopes, so ALL_USERS keys, which the site provider
        // marks as modifiable, are listed as read-only on this page.
        ImmutableSet<String> readOnlyFeatures = enabledDarkFeatures.getFeatureKeys(
                Predicates.or(FeatureKeyScopePredicate.filterBy(FeatureKeyScope.ALL_USERS_READ_ONLY), FeatureKeyScopePredicate.filterBy(FeatureKeyScope.ALL_USERS))
        );

        // Only keys in the CURRENT_USER_ONLY scope are offered for change here.
        ImmutableSet<String> modifiableFeatures = enabledDarkFeatures.getFeatureKeys(
                FeatureKeyScopePredicate.filterBy(FeatureKeyScope.CURRENT_USER_ONLY));

        // The caller's entries go in first. If the context already holds either key, build throws
        // IllegalArgumentException. The sets are copied into mutable HashSets for the template.
        return ImmutableMap.<String, Object>builder()
                .putAll(context)
                .put("readOnlyFeatures", Sets.newHashSet(readOnlyFeatures))
                .put("modifiableFeatures", Sets.newHashSet(modifiableFeatures))
                .build();
    }
}
