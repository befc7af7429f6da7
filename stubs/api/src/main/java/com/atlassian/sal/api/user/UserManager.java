// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.user;

public interface UserManager
{
    /** The user of the current request, or null when anonymous. */
    UserProfile getRemoteUser();
}
