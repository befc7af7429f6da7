// Stand-in for the host product's API (not the maker's code): only the members this project calls.
package com.atlassian.sal.api.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Web sudo: an administrator confirms their password before an administrative action. */
public interface WebSudoManager
{
    /** @throws WebSudoSessionException if the request's session holds no web sudo */
    void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException;

    /** Sends the browser to confirm the password, then back to the request's page. */
    void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response);
}
