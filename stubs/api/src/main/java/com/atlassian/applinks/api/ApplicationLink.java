// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.applinks.api;

/** A link from this application to another one. */
public interface ApplicationLink
{
    ApplicationId getId();

    String getName();

    /** Requests to the linked application, made on behalf of the current user. */
    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();
}
