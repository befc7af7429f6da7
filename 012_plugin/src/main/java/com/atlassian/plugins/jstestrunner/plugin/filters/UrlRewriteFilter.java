/*
 * Maps a configurable external URL prefix onto an internal servlet path by forwarding matching
 * requests, and lets every other request continue down the filter chain. init must run before
 * doFilter, because it reads the externalPath and internalPath init parameters and compiles the
 * pattern that doFilter uses.
 */
package com.atlassian.plugins.jstestrunner.plugin.filters;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class UrlRewriteFilter implements Filter
{
    /**
     * Prepended to the configured internalPath, so an internalPath of "/jstests/" becomes
     * "/plugins/servlet/jstests" after stripping.
     */
    private static final String INTERNAL_PATH_PREFIX = "/plugins/servlet/";

    private String externalPath;
    private String internalPath;
    private Pattern urlPattern;

    public void init(FilterConfig filterConfig) throws ServletException
    {
        externalPath = getExternalPath(filterConfig);
        internalPath = getInternalPath(filterConfig);

        // With externalPath "jstests", "/jstests" and "jstests/run/x" both match, and group 1 is
        // "" or "run/x". "/jstestsx" does not match.
        urlPattern = Pattern.compile("^/?" + Pattern.quote(externalPath) + "(?=/|$)/?(.*)?$");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        if (request instanceof HttpServletRequest)
        {
            HttpServletRequest servletRequest = (HttpServletRequest) request;
            // The context path is cut off so the pattern sees only the application-relative path;
            // for example, "/ctx/jstests/run/x" with context "/ctx" gives "/jstests/run/x".
            String uri = servletRequest.getRequestURI().substring(servletRequest.getContextPath().length());
            Matcher matcher = urlPattern.matcher(uri);
            if(matcher.matches()) {
                // Continuing that example, the destination is "/plugins/servlet/jstests/run/x".
                // The attribute lets the page classes rebuild the external basePath for their
                // templates.
                String destination = internalPath + "/" + matcher.group(1);
                request.setAttribute("externalPath", externalPath);
                request.getRequestDispatcher(destination).forward(request, response);
                return;
            }
        }
        // pass through all non-matching requests to avoid breaking the live application
        chain.doFilter(request, response);
    }

    public void destroy()
    {
    }

    private String getExternalPath(FilterConfig filterConfig)
    {
        // Leading and trailing slashes are removed so the pattern built in init can add its own
        // optional slash.
        return StringUtils.strip(filterConfig.getInitParameter("externalPath"), "/");
    }

    private String getInternalPath(FilterConfig filterConfig)
    {
        String internalPath = filterConfig.getInitParameter("internalPath");
        return INTERNAL_PATH_PREFIX + StringUtils.strip(internalPath, "/");
    }
}
