// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.features;

import java.util.Optional;

/**
 * Feature switches ("dark features"): enabled for all users by an administrator, or by a user for themself.
 * The is...Enabled... methods answer empty for a key that is not a valid feature key.
 */
public interface DarkFeatureManager
{
    Optional<Boolean> isEnabledForAllUsers(String featureKey);

    Optional<Boolean> isEnabledForCurrentUser(String featureKey);

    boolean isFeatureEnabledForAllUsers(String featureKey);

    EnabledDarkFeatures getFeaturesEnabledForAllUsers();

    EnabledDarkFeatures getFeaturesEnabledForCurrentUser();

    boolean canManageFeaturesForAllUsers();

    void enableFeatureForAllUsers(String featureKey);

    void disableFeatureForAllUsers(String featureKey);

    void enableFeatureForCurrentUser(String featureKey);

    void disableFeatureForCurrentUser(String featureKey);
}
