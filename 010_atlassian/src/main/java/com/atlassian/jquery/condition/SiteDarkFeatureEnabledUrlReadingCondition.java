/*
 * Gates on a site-wide dark feature. init reads and stores the mandatory featureKey parameter,
 * isConditionTrue asks the DarkFeatureManager whether that key is enabled for all users, and
 * queryKey returns the same key. init must run before the other two, because featureKey stays null
 * until then.
 */
package com.atlassian.jquery.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.condition.SimpleUrlReadingCondition;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.features.ValidFeatureKeyPredicate;

import java.util.Map;

/**
 * Determines if a {@link DarkFeatureManager#isFeatureEnabledForAllUsers site-wide dark feature} is enabled
 */
public class SiteDarkFeatureEnabledUrlReadingCondition extends SimpleUrlReadingCondition
{
    private static final String FEATURE_KEY_INIT_PARAMETER_NAME = "featureKey";

    private final DarkFeatureManager darkFeatureManager;
    private String featureKey;

    public SiteDarkFeatureEnabledUrlReadingCondition(final DarkFeatureManager darkFeatureManager)
    {
        this.darkFeatureManager = darkFeatureManager;
    }

    public void init(final Map<String,String> params) throws PluginParseException {
        if (params.containsKey(FEATURE_KEY_INIT_PARAMETER_NAME)) {
            this.featureKey = ValidFeatureKeyPredicate.checkFeatureKey(params.get(FEATURE_KEY_INIT_PARAMETER_NAME));
        } else {
            // A missing key fails plugin parsing here instead of leaving featureKey null for later
            // calls.
            throw new PluginParseException("Parameter '" + FEATURE_KEY_INIT_PARAMETER_NAME + "' is mandatory.");
        }
    }

    protected boolean isConditionTrue() {
        try
        {
            return darkFeatureManager.isFeatureEnabledForAllUsers(featureKey);
        }
        catch (RuntimeException e)
        {
            // Any runtime failure from the manager counts as the feature being disabled instead of
            // propagating.
            return false;
        }
    }

    protected String queryKey()
    {
        // Null if init has not run.
        return featureKey;
    }
}
