// Stand-in for the host product's user manager, over the host's user store.
package com.atlassian.plugins.host;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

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
}
