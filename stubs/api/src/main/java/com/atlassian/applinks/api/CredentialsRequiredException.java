// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception
{
    public CredentialsRequiredException(String message)
    {
        super(message);
    }
}
