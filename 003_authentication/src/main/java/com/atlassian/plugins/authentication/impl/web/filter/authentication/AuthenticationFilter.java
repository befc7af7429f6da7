package com.atlassian.plugins.authentication.impl.web.filter.authentication;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.authentication.impl.config.AuthenticationConfig;
import com.atlassian.plugins.authentication.impl.web.AuthenticationHandler;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that hands requests to the {@link AuthenticationHandler} so the user can authenticate externally.
 */
public abstract class AuthenticationFilter implements Filter
{
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    public static final String ATLASSIAN_RECOVERY_PASSWORD = "atlassian.recovery.password";

    /**
     * A target whose path is one of these is dropped rather than rejected, so the handler gets a
     * null destination.
     */
    private static final Set<String> ILLEGAL_DESTINATION_URLS =
            ImmutableSet.of("/plugins/servlet/samlconsumer", "/plugins/servlet/saml-logout");

    private final AuthenticationHandler authenticationHandler;
    protected final ApplicationProperties applicationProperties;
    protected final AuthenticationConfig authenticationConfig;

    public AuthenticationFilter(
            final AuthenticationConfig authenticationConfig,
            final AuthenticationHandler authenticationHandler,
            final @ComponentImport ApplicationProperties applicationProperties)
    {
        this.authenticationConfig = authenticationConfig;
        this.authenticationHandler = authenticationHandler;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        // These casts assume an HTTP container; any other request type throws ClassCastException.
        final HttpServletRequest req = (HttpServletRequest) request;
        final HttpServletResponse resp = (HttpServletResponse) response;

        try
        {
            if (!shouldAttemptAuthentication(req, resp))
            {
                chain.doFilter(req, resp);
                return;
            }

            // This is null when no URL was requested or the requested path is one of
            // ILLEGAL_DESTINATION_URLS.
            final URI destinationUri = getTargetUrl(req);

            authenticationHandler.processAuthenticationRequest(req, resp, destinationUri);

        }
        catch (IllegalArgumentException | URISyntaxException e)
        {
            // IllegalArgumentException covers both parse failures wrapped by validateUri and the
            // path-traversal precondition, so either ends in a 400 carrying the exception message.
            resp.sendError(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage());
        }
    }

    /**
     * Check it is ok to attempt authenticating via an external idp
     *
     * @param req  The HttpServlet Request
     * @param resp The HttpServlet Response
     * @return true if it is ok to authenticate from an external IdP else false
     */
    protected boolean shouldAttemptAuthentication(final HttpServletRequest req, final HttpServletResponse resp)
            throws IOException, ServletException, URISyntaxException {
        if (authenticationConfig.isSkipExternalAuthentication(req, resp)) {
            log.trace("Not attempting external authentication, prevented by AuthenticationConfig");
            return false;
        }
        if (!authenticationHandler.isCorrectlyConfigured()) {
            log.trace("Not attempting external authentication, AuthenticationHandler not configured");
            return false;
        }
        // Only the presence of the property matters; any value, even an empty one, disables
        // external authentication.
        if (System.getProperty(ATLASSIAN_RECOVERY_PASSWORD) != null) {
            log.trace("Not attempting external authentication, Atlassian password recovery set");
            return false;
        }

        return true;
    }

    /**
     * This method extracts and verifies where the user should be redirected to after a
     * successful authentication attempt.
     * <p>
     * As this is a source of open redirects, we need to be extremely careful here and try
     * to detect and handle possible attack vectors. The default approach here is that everything
     * not explicitly marked as good should be considered a potential open redirect.
     *
     * @param req the original request
     * @return the target URL or {@code null} if there is no target URL
     */
    private URI getTargetUrl(HttpServletRequest req)
    {
        final String targetUrl = extractRequestedUrl(req);
        if (targetUrl != null)
        {
            // new URI rejects a raw space with URISyntaxException, so spaces become '+' first,
            // e.g. "q=a b" becomes "q=a+b".
            final URI uri = validateUri(targetUrl.replace(" ", "+"));
            // Only the path is compared, so a query or fragment does not change the outcome.
            if (!ILLEGAL_DESTINATION_URLS.contains(uri.getPath()))
            {
                return uri;
            }
        }

        return null;
    }

    /**
     * @param req original request to extract the URL from
     * @return extracts the next url parameter from the original request
     */
    @Nullable
    protected abstract String extractRequestedUrl(HttpServletRequest req);

    protected URI validateUri(final String targetUrl)
    {
        try
        {
            // normalize() collapses "." and "x/.." segments but keeps leading "..", e.g.
            // "a/../../b" becomes "../b", which the check below rejects.
            final URI normalizedUri = new URI(targetUrl).normalize();
            final URI relativizedAndNormalizedUri = relativizeUriIfNeeded(normalizedUri);
            Preconditions.checkArgument(
                    !relativizedAndNormalizedUri.getPath().startsWith("../"),
                    "Requested path traversal outside the context path " + targetUrl + ", aborting");
            return relativizedAndNormalizedUri;
        }
        catch (URISyntaxException e)
        {
            throw new IllegalArgumentException("Error parsing provided url " + targetUrl + ", aborting", e);
        }
    }

    private URI relativizeUriIfNeeded(final URI targetUri) throws URISyntaxException
    {
        URI result;
        // isAbsolute() alone misses scheme-relative forms like "//host/p", which have an authority
        // but no scheme, hence the extra checks.
        if (targetUri.isAbsolute()
                || Strings.emptyToNull(targetUri.getHost()) != null
                || targetUri.getPort() != -1
                || Strings.emptyToNull(targetUri.getUserInfo()) != null
                || Strings.emptyToNull(targetUri.getAuthority()) != null)
        {
            //Relative Uris are mainly interesting as they don't send a user to an offsite Uri
            //however in cases where the context is sensitive they should still have any context removed
            final URI relativizedUrl = UriBuilder.fromUri("")
                    .replacePath(targetUri.getPath())
                    .replaceQuery(targetUri.getRawQuery())
                    .fragment(targetUri.getFragment())
                    .build();

            result = removeContextPathFromUriIfNeeded(relativizedUrl);
        }
        else
        {
            result = targetUri;
        }

        return result;
    }

    protected URI removeContextPathFromUriIfNeeded(final URI targetUri)
    {
        // For a relative URL mode this is the context path, e.g. "/jira"; a root context gives "",
        // which matches every URL and strips nothing.
        final String contextPath = applicationProperties.getBaseUrl(UrlMode.RELATIVE);
        final String urlAsString = targetUri.toString();

        if (urlAsString.startsWith(contextPath))
        {
            // The prefix is cut from the whole string, so the query and fragment are kept, e.g.
            // "/jira/browse?x=1" becomes "/browse?x=1".
            return UriBuilder.fromUri(urlAsString.substring(contextPath.length(), urlAsString.length()))
                    .build();
        }
        return targetUri;
    }

    @Override
    public void destroy()
    {
    }
}
