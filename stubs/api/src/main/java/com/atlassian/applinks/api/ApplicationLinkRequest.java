// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkRequest
{
    ApplicationLinkRequest addHeader(String headerName, String headerValue);

    /** Sends the request; the handler gets the response, or is told that the other side wants credentials. */
    <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException;
}
