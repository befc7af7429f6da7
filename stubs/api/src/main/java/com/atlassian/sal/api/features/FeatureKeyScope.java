// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.features;

/** Where an enabled feature comes from. */
public enum FeatureKeyScope
{
    /** Enabled for all users by the host's configuration; cannot be changed at run time. */
    ALL_USERS_READ_ONLY,
    /** Enabled for all users by an administrator. */
    ALL_USERS,
    /** Enabled by the current user for themself. */
    CURRENT_USER_ONLY
}
