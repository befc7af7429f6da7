// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.ApplicationLink;

public class ApplicationLinkDeletedEvent extends ApplicationLinkEvent
{
    public ApplicationLinkDeletedEvent(ApplicationLink applicationLink)
    {
        super(applicationLink);
    }
}
