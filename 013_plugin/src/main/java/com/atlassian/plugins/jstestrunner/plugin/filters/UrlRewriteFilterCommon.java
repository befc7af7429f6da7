package com.atlassian.plugins.jstestrunner.plugin.filters;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared by the javax and jakarta filters so both map the external URL prefix onto the plugin
 * servlet path the same way.
 */
public class UrlRewriteFilterCommon {
    public static final String EXTERNAL_PATH = "externalPath";
    static final String INTERNAL_PATH = "internalPath";
    private static final String INTERNAL_PATH_PREFIX = "/plugins/servlet/";

    private String externalPath;
    private String internalPath;
    private Pattern urlPattern;

    /**
     * Slashes are stripped from the external path because the pattern adds its own optional ones;
     * e.g. "/tests/" becomes "tests". The internal path "runner" becomes
     * "/plugins/servlet/runner".
     */
    UrlRewriteFilterCommon(final String externalPathInitParam, final String internalPathInitParam) {
        externalPath = StringUtils.strip(externalPathInitParam, "/");
        internalPath = INTERNAL_PATH_PREFIX + internalPathInitParam;
        // Start of URL
        // Then a slash (which is optional)
        // Then the external prefix, which is a plain string to be matched as a url substring
        // Then a slash (which is optional)
        // Then the remainder of the string
        // The end of the URL
        urlPattern = Pattern.compile("^/?" + Pattern.quote(externalPath) + "/?(.*)?$");
    }

    String externalPath() {
        return externalPath;
    }

    /**
     * requestUri must begin with contextPath; only that many leading characters are cut. Example:
     * "/jira" and "/jira/tests/a/b.js" with external "tests" give
     * "/plugins/servlet/runner/a/b.js". Empty when the rest doesn't match.
     */
    Optional<String> forwardPath(final String contextPath, final String requestUri) {
        final int contextPathLength = contextPath.length();
        String uri = requestUri.substring(contextPathLength);
        Matcher matcher = urlPattern.matcher(uri);
        if (matcher.matches()) {
            String destination = internalPath + "/";
            destination += matcher.group(1);
            return Optional.of(destination);
        } else {
            return Optional.empty();
        }
    }
}
