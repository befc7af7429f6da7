// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.confluence.setup.settings;

public class Settings
{
    private final String baseUrl;

    public Settings(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }
}
