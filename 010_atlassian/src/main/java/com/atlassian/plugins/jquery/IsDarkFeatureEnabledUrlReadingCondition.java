/*
 * Gates a web resource on a dark feature being enabled for all users, in two phases. addToUrl
 * writes the current flag into the resource URL as a query parameter named after the feature key,
 * and shouldDisplay later reads that parameter back. init must run first, since it sets featureKey
 * for both phases. Any failure or unknown state reads as false.
 */
package com.atlassian.plugins.jquery;

import com.atlassian.annotations.VisibleForTesting;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.features.ValidFeatureKeyPredicate;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsDarkFeatureEnabledUrlReadingCondition implements UrlReadingCondition {

    private static final Logger log = LoggerFactory.getLogger(IsDarkFeatureEnabledUrlReadingCondition.class);

    @VisibleForTesting
    static final String KEY = "key";

    private final DarkFeatureManager darkFeatureManager;

    @VisibleForTesting
    String featureKey;

    public IsDarkFeatureEnabledUrlReadingCondition(@Nonnull DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = Objects.requireNonNull(darkFeatureManager, "darkFeatureManager");
    }

    @Override
    public void init(@Nonnull Map<String, String> params) throws PluginParseException {
        Objects.requireNonNull(params, "params");
        String key = params.get(KEY);
        if (isBlankOrNull(key)) {
            throw new PluginParseException(getClass().getSimpleName() + " requires the parameter " + KEY);
        }
        // The key must be present and non-blank before checkFeatureKey validates its form.
        featureKey = ValidFeatureKeyPredicate.checkFeatureKey(params.get(KEY));
    }

    @Override
    public void addToUrl(@Nonnull UrlBuilder urlBuilder) {
        Objects.requireNonNull(urlBuilder, "urlBuilder");
        // For example, feature key "foo" that is enabled adds foo=true, so the URL varies with the
        // flag.
        urlBuilder.addToQueryString(featureKey, Boolean.toString(isConditionTrue()));
    }

    @Override
    public boolean shouldDisplay(@Nonnull QueryParams queryParams) {
        Objects.requireNonNull(queryParams, "queryParams");

        String queryParamValue = queryParams.get(featureKey);
        // A missing or whitespace-only value means disabled rather than an error.
        if (isBlankOrNull(queryParamValue)) {
            log.debug(
                    "In the web-resource URL, the query param <{}> did not have a value, so defaulted to false",
                    featureKey);
            return false;
        }

        // parseBoolean ignores case, and any other text, such as "yes", gives false.
        return Boolean.parseBoolean(queryParamValue);
    }

    protected boolean isConditionTrue() {
        try {
            // Only enablement for all users counts, and an empty Optional means disabled.
            return darkFeatureManager.isEnabledForAllUsers(featureKey).orElse(false);
        } catch (RuntimeException e) {
            log.debug("Was not able to check if the dark feature <{}> was enabled, because of:", featureKey, e);
            return false;
        }
    }

    private static boolean isBlankOrNull(@Nullable String key) {
        return Objects.isNull(key) || key.trim().isEmpty();
    }
}
