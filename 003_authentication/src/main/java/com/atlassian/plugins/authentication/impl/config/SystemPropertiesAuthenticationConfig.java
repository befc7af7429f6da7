package com.atlassian.plugins.authentication.impl.config;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Skips external authentication for the paths (relative to the context) that the system property
 * {@value #SKIP_PATHS} lists, comma-separated, e.g. "/login/local".
 */
public class SystemPropertiesAuthenticationConfig implements AuthenticationConfig
{
    public static final String SKIP_PATHS = "authentication.skip.paths";

    @Override
    public boolean isSkipExternalAuthentication(HttpServletRequest request, HttpServletResponse response)
    {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return Arrays.stream(System.getProperty(SKIP_PATHS, "").split(","))
                .map(String::trim)
                .anyMatch(skipPath -> !skipPath.isEmpty() && path.startsWith(skipPath));
    }
}
