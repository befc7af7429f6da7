// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager
{
    /** The user of the current request, or null when anonymous. */
    UserProfile getRemoteUser();

    /** The name of the user of the current request, or null when anonymous. */
    String getRemoteUsername();

    /** The name of the user of that request, or null when anonymous. */
    String getRemoteUsername(HttpServletRequest request);

    boolean isAdmin(String username);

    boolean isSystemAdmin(String username);
}
