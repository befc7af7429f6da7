package com.atlassian.plugins.navlink.util.user;

import java.util.Objects;

/**
 * A user name as a map key; null stands for the anonymous user.
 */
public class Username
{
    private final String username;

    public Username(String username)
    {
        this.username = username;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Username && Objects.equals(username, ((Username) obj).username);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(username);
    }

    @Override
    public String toString()
    {
        return username == null ? "anonymous" : username;
    }
}
