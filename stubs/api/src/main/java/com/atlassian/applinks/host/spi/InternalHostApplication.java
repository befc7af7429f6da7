// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.applinks.host.spi;

import com.atlassian.applinks.api.ApplicationId;

import java.net.URI;

/** This application, as the applications linked to it see it. */
public interface InternalHostApplication
{
    ApplicationId getId();

    String getName();

    /** The kind of application, e.g. "wiki". */
    String getType();

    URI getBaseUrl();
}
