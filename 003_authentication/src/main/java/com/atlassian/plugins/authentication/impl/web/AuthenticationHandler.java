package com.atlassian.plugins.authentication.impl.web;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates the user at an external identity provider.
 */
public interface AuthenticationHandler
{
    /**
     * @return whether the identity provider is configured, so that users can be sent to it
     */
    boolean isCorrectlyConfigured();

    /**
     * Sends the user to the identity provider to authenticate.
     *
     * @param destination where the user goes after authenticating, relative to the context, or null for none
     */
    void processAuthenticationRequest(HttpServletRequest request, HttpServletResponse response,
                                      @Nullable URI destination) throws IOException;
}
