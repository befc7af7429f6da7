/*
 * Supplies AuthenticationFilter with the page the user asked for, taken from the login request's
 * "destination" parameter. The config, the handler and the application properties go straight to
 * the base class, which receives this value through extractRequestedUrl.
 */
package com.atlassian.plugins.authentication.impl.web.filter.authentication;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.authentication.impl.config.AuthenticationConfig;
import com.atlassian.plugins.authentication.impl.web.AuthenticationHandler;
import com.atlassian.sal.api.ApplicationProperties;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * The filter on the login page: the page the user asked for comes as its "destination" parameter.
 */
public class LoginAuthenticationFilter extends AuthenticationFilter
{
    public LoginAuthenticationFilter(
            final AuthenticationConfig authenticationConfig,
            final AuthenticationHandler authenticationHandler,
            final @ComponentImport ApplicationProperties applicationProperties)
    {
        super(authenticationConfig, authenticationHandler, applicationProperties);
    }

    @Nullable
    @Override
    protected String extractRequestedUrl(HttpServletRequest req)
    {
        // Null when the request has no "destination" parameter, as the @Nullable return allows.
        return req.getParameter("destination");
    }
}
