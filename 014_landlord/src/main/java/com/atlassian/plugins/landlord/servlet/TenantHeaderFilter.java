package com.atlassian.plugins.landlord.servlet;

import com.atlassian.plugins.landlord.service.LandlordService;
import com.atlassian.sal.api.lifecycle.LifecycleManager;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Stamps every response with the tenant ID header and blocks requests until the instance has a
 * tenant and is set up. Only the landlord tenant and trigger URLs get through before that.
 */
public class TenantHeaderFilter implements Filter {
    private static final String TENANT_HEADER_NAME = "X-ATENANT-ID";
    private static final String ALREADY_FILTERED = TenantHeaderFilter.class.getName() + "_already_filtered";
    private final LandlordService landlordService;
    private final LifecycleManager lifecycleManager;
    private Pattern landlordUrlPattern = Pattern.compile("/rest/landlord/[^/]+/(tenant|trigger)");

    public TenantHeaderFilter(final LandlordService landlordService, final LifecycleManager lifecycleManager) {
        this.landlordService = landlordService;
        this.lifecycleManager = lifecycleManager;
    }

    @Override
    public void init(final FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
        if (servletRequest.getAttribute(ALREADY_FILTERED) != null) {
            // Ensure that filter is only applied once per request.
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        // The marker is set before any other work, so a forward or include that re-enters this
        // filter passes straight through.
        servletRequest.setAttribute(ALREADY_FILTERED, Boolean.TRUE);

        final HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        final HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        String tenantId = landlordService.getTenantID();
        boolean tenanted = true;
        // A null, empty or whitespace-only ID counts as no tenant.
        if (StringUtils.isBlank(tenantId)) {
            tenantId = "untenanted";
            tenanted = false;
        }

        // Headers cannot be added once the response is committed.
        if (!servletResponse.isCommitted()) // write the tenant ID to the response header
        {
            httpServletResponse.setHeader(TENANT_HEADER_NAME, tenantId);
        }
        // Pass through only when tenanted and set up, or for the landlord tenant/trigger URLs.
        if ((tenanted && lifecycleManager.isApplicationSetUp()) || validLandlordUrl(httpServletRequest)) {
            filterChain.doFilter(servletRequest, servletResponse);
        } else {
            // A tenanted instance that is not yet set up also gets this 510.
            httpServletResponse.sendError(510, "The instance is not tenanted"); // just terminate the request with a custom HTTP status response
        }
    }

    //just allow requests to the tenant and trigger urls
    @VisibleForTesting
    boolean validLandlordUrl(final HttpServletRequest httpServletRequest) {
        // The whole path after the context path must be a landlord URL.
        return landlordUrlPattern.matcher(httpServletRequest.getRequestURI().substring(httpServletRequest.getContextPath().length())).matches();
    }

    @Override
    public void destroy() {
    }
}
