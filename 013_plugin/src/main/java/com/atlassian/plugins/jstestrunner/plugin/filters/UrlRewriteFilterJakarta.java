/*
 * Maps requests under a configured external path onto an internal servlet path, using the
 * jakarta.servlet API. init builds a UrlRewriteFilterCommon from the externalPath and internalPath
 * init parameters. doFilter asks it for a destination and, on a match, stores the stripped
 * external path as a request attribute and forwards there. Requests that are not HTTP requests go
 * down the chain unchanged.
 */
package com.atlassian.plugins.jstestrunner.plugin.filters;

import com.atlassian.annotations.security.UnrestrictedAccess;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Optional;

@UnrestrictedAccess
public class UrlRewriteFilterJakarta implements Filter {
    /**
     * Assigned only in init, so doFilter relies on init having run first.
     */
    private UrlRewriteFilterCommon urlRewriteFilterCommon;

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        urlRewriteFilterCommon = new UrlRewriteFilterCommon(
                filterConfig.getInitParameter(UrlRewriteFilterCommon.EXTERNAL_PATH),
                filterConfig.getInitParameter(UrlRewriteFilterCommon.INTERNAL_PATH)
        );
    }

    @Override
    @UnrestrictedAccess
    public void doFilter(
            final ServletRequest request,
            final ServletResponse response,
            final FilterChain chain) throws IOException, ServletException {

        if (request instanceof HttpServletRequest) {
            final HttpServletRequest servletRequest = (HttpServletRequest) request;
            // Remember: requestURI = contextPath + servletPath + pathInfo
            // Also remember: contextPath starts with a "/", then the 'web context' (like /jira), and does NOT end with
            // a trailing slash
            final Optional<String> destination = urlRewriteFilterCommon.forwardPath(servletRequest.getContextPath(), servletRequest.getRequestURI());
            // With externalPath "qunit", internalPath "tests", context "/jira" and URI
            // "/jira/qunit/run/x.js", the destination is "/plugins/servlet/tests/run/x.js".
            if (destination.isPresent()) {
                // Set before forwarding so the code behind the destination can read the external
                // path, already stripped of slashes.
                request.setAttribute(UrlRewriteFilterCommon.EXTERNAL_PATH, urlRewriteFilterCommon.externalPath());
                request.getRequestDispatcher(destination.get()).forward(request, response);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
    }
}
