// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkResponseHandler<R>
{
    /** Called instead of handle when the linked application asks for the user's credentials. */
    R credentialsRequired(Response response) throws ResponseException;

    R handle(Response response) throws ResponseException;
}
