// Stand-in for the host product's user manager, over the host's user store.
package com.atlassian.plugins.host;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.servlet.http.HttpServletRequest;

public class HostUserManager implements UserManager
{
    private final Users users;

    public HostUserManager(Users users)
    {
        this.users = users;
    }

    @Override
    public UserProfile getRemoteUser()
    {
        String user = users.current();
        return user == null ? null : new UserProfile()
        {
            @Override
            public String toString()
            {
                return user;
            }
        };
    }

    @Override
    public String getRemoteUsername()
    {
        return users.current();
    }

    @Override
    public String getRemoteUsername(HttpServletRequest request)
    {
        return (String) request.getAttribute(BasicAuthHandler.USER_ATTRIBUTE);
    }

    @Override
    public boolean isAdmin(String username)
    {
        return users.isAdmin(username);
    }

    @Override
    public boolean isSystemAdmin(String username)
    {
        // Any administrator counts as a system administrator in this stub, unlike SAL hosts, where
        // system administrator is a separate and higher role than administrator.
        return users.isAdmin(username);
    }
}
