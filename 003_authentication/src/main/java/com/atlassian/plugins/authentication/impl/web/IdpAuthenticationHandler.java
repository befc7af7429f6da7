/*
 * Sends the browser to an identity provider whose login URL is read from a system property on
 * every call, so a changed property takes effect at once. isCorrectlyConfigured reports whether
 * that property holds a non-blank value.
 */
package com.atlassian.plugins.authentication.impl.web;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Redirects the browser to the identity provider's login URL, the system property {@value #IDP_LOGIN_URL}, with the
 * destination as its "destination" parameter.
 */
public class IdpAuthenticationHandler implements AuthenticationHandler
{
    public static final String IDP_LOGIN_URL = "authentication.idp.url";

    @Override
    public boolean isCorrectlyConfigured()
    {
        return StringUtils.isNotBlank(System.getProperty(IDP_LOGIN_URL));
    }

    @Override
    public void processAuthenticationRequest(HttpServletRequest request, HttpServletResponse response,
                                             @Nullable URI destination) throws IOException
    {
        String loginUrl = System.getProperty(IDP_LOGIN_URL);
        if (destination != null)
        {
            // Adds to an existing query when the URL has one. With destination /a?b=c, a URL
            // ending "/login?x=1" gets "&destination=%2Fa%3Fb%3Dc", and one without "?" gets
            // "?destination=%2Fa%3Fb%3Dc".
            loginUrl += (loginUrl.contains("?") ? "&" : "?") + "destination="
                    + URLEncoder.encode(destination.toString(), StandardCharsets.UTF_8);
        }
        // With no destination, the redirect goes to the bare login URL.
        response.sendRedirect(loginUrl);
    }
}
