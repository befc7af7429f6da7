// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.applinks.api;

public interface ApplicationLinkService
{
    Iterable<ApplicationLink> getApplicationLinks();

    /** @return the link with that ID, or null */
    ApplicationLink getApplicationLink(ApplicationId id) throws TypeNotInstalledException;
}
