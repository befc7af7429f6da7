// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.ApplicationLink;

/** Something happened to an application link. */
public abstract class ApplicationLinkEvent
{
    private final ApplicationLink applicationLink;

    protected ApplicationLinkEvent(ApplicationLink applicationLink)
    {
        this.applicationLink = applicationLink;
    }

    public ApplicationLink getApplicationLink()
    {
        return applicationLink;
    }
}
