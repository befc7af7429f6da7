// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.net;

public class ResponseException extends Exception
{
    public ResponseException(String message)
    {
        super(message);
    }

    public ResponseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
