// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.net;

public interface Response
{
    int getStatusCode();

    String getStatusText();

    String getResponseBodyAsString() throws ResponseException;
}
