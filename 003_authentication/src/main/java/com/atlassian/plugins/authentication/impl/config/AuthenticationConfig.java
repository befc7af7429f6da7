package com.atlassian.plugins.authentication.impl.config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The configuration of external authentication.
 */
public interface AuthenticationConfig
{
    /**
     * @return whether this request must not be sent to the identity provider
     */
    boolean isSkipExternalAuthentication(HttpServletRequest request, HttpServletResponse response);
}
