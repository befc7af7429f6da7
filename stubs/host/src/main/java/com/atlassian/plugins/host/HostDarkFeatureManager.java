// Stand-in for the host product's dark features: read-only ones from a setting, site-wide and per-user ones in memory.
package com.atlassian.plugins.host;

import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.features.EnabledDarkFeatures;
import com.atlassian.sal.api.features.FeatureKeyScope;
import com.atlassian.sal.api.features.ValidFeatureKeyPredicate;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostDarkFeatureManager implements DarkFeatureManager
{
    private final Users users;
    private final Set<String> readOnly;
    /**
     * Site-wide and per-user keys live only in memory and are gone when the host stops. The
     * products behind SAL keep them in their own storage.
     */
    private final Set<String> site = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> perUser = new ConcurrentHashMap<>();

    public HostDarkFeatureManager(Users users, Set<String> readOnly)
    {
        this.users = users;
        this.readOnly = readOnly;
    }

    @Override
    public Optional<Boolean> isEnabledForAllUsers(String featureKey)
    {
        return ValidFeatureKeyPredicate.isValidFeatureKey(featureKey)
                ? Optional.of(isFeatureEnabledForAllUsers(featureKey)) : Optional.empty();
    }

    @Override
    public Optional<Boolean> isEnabledForCurrentUser(String featureKey)
    {
        return ValidFeatureKeyPredicate.isValidFeatureKey(featureKey)
                ? Optional.of(getFeaturesEnabledForCurrentUser().getFeatureKeySet().contains(featureKey))
                : Optional.empty();
    }

    @Override
    public boolean isFeatureEnabledForAllUsers(String featureKey)
    {
        return readOnly.contains(featureKey) || site.contains(featureKey);
    }

    @Override
    public EnabledDarkFeatures getFeaturesEnabledForAllUsers()
    {
        Map<FeatureKeyScope, Set<String>> keys = new EnumMap<>(FeatureKeyScope.class);
        keys.put(FeatureKeyScope.ALL_USERS_READ_ONLY, Set.copyOf(readOnly));
        keys.put(FeatureKeyScope.ALL_USERS, Set.copyOf(site));
        return new EnabledDarkFeatures(keys);
    }

    @Override
    public EnabledDarkFeatures getFeaturesEnabledForCurrentUser()
    {
        Map<FeatureKeyScope, Set<String>> keys = new EnumMap<>(FeatureKeyScope.class);
        keys.put(FeatureKeyScope.ALL_USERS_READ_ONLY, Set.copyOf(readOnly));
        keys.put(FeatureKeyScope.ALL_USERS, Set.copyOf(site));
        String user = users.current();
        keys.put(FeatureKeyScope.CURRENT_USER_ONLY, user == null ? Set.of() : Set.copyOf(perUser.getOrDefault(user, Set.of())));
        return new EnabledDarkFeatures(keys);
    }

    @Override
    public boolean canManageFeaturesForAllUsers()
    {
        return users.isAdmin(users.current());
    }

    @Override
    public void enableFeatureForAllUsers(String featureKey)
    {
        site.add(ValidFeatureKeyPredicate.checkFeatureKey(featureKey));
    }

    @Override
    public void disableFeatureForAllUsers(String featureKey)
    {
        site.remove(ValidFeatureKeyPredicate.checkFeatureKey(featureKey));
    }

    @Override
    public void enableFeatureForCurrentUser(String featureKey)
    {
        perUser.computeIfAbsent(currentUser(), u -> ConcurrentHashMap.newKeySet())
                .add(ValidFeatureKeyPredicate.checkFeatureKey(featureKey));
    }

    @Override
    public void disableFeatureForCurrentUser(String featureKey)
    {
        perUser.getOrDefault(currentUser(), ConcurrentHashMap.newKeySet())
                .remove(ValidFeatureKeyPredicate.checkFeatureKey(featureKey));
    }

    private String currentUser()
    {
        String user = users.current();
        if (user == null)
        {
            throw new IllegalStateException("No user is logged in");
        }
        return user;
    }
}
