// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.applinks.api;

public class TypeNotInstalledException extends Exception
{
    public TypeNotInstalledException(String message)
    {
        super(message);
    }
}
