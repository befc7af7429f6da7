// Stand-in for the host product's user directory: a fixed, small user store and the current user of each request.
package com.atlassian.plugins.host;

import java.util.Map;

public class Users
{
    public static final String ADMIN = "admin";
    public static final String USER = "user";

    /** name -> password; the administrator's password is its name, as is the plain user's. */
    private static final Map<String, String> PASSWORDS = Map.of(ADMIN, "admin", USER, "user");
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<String> CURRENT_AUTHORIZATION = new ThreadLocal<>();

    public boolean authenticate(String name, String password)
    {
        return name != null && password != null && password.equals(PASSWORDS.get(name));
    }

    public boolean isAdmin(String name)
    {
        return ADMIN.equals(name);
    }

    /** The user of the request that this thread serves, or null when anonymous. */
    public String current()
    {
        return CURRENT.get();
    }

    /** The Authorization header that the current user logged in with, or null when anonymous. */
    public String currentAuthorization()
    {
        return CURRENT_AUTHORIZATION.get();
    }

    void setCurrent(String name, String authorization)
    {
        if (name == null)
        {
            CURRENT.remove();
            CURRENT_AUTHORIZATION.remove();
        }
        else
        {
            CURRENT.set(name);
            CURRENT_AUTHORIZATION.set(authorization);
        }
    }
}
