/*
 * Page object that names the relative REST path ending in "cleanup".
 */
package it.com.tormevex.plugins.navlink.rest.applinks;

import com.atlassian.pageobjects.Page;

public class CleanupTestPage implements Page
{
    @Override
    public String getUrl()
    {
        return "/rest/applinks-tests/1/cleanup";
    }
}
