/*
 * Serves the per-user feature management page and lets a signed-in user turn features on or off
 * for themselves. GET and POST both reject anonymous requests with 403, and there is no web sudo
 * step. A POST reads the action and feature-key parameters, checks every key, applies the change
 * for the current user through the DarkFeatureManager and re-renders the page. The page data comes
 * from the UserDarkFeatureContextProvider that getContextProvider returns.
 */
package com.atlassian.plugins.features.ui;

import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.features.ValidFeatureKeyPredicate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to perform all of the management for user dark features.
 */
public class UserDarkFeaturesServlet extends SoyTemplateServlet {
    /**
     * Same template module as the site page; only TEMPLATE_NAME differs.
     */
    private static final String TEMPLATE_RESOURCE_MODULE_KEY =
            "com.atlassian.plugins.atlassian-dark-features-ui-plugin:dark-features-soy-template";
    private static final String TEMPLATE_NAME =
            "com.atlassian.plugins.features.ui.userDarkFeaturesPage";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final UserManager userManager;
    private final DarkFeatureManager darkFeatureManager;

    public UserDarkFeaturesServlet(SoyTemplateRenderer soyTemplateRenderer,
                                   UserManager userManager,
                                   DarkFeatureManager darkFeatureManager) {
        super(soyTemplateRenderer);
        this.userManager = userManager;
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A null remote user means the request is anonymous, so only logged-in users get the page.
        if (userManager.getRemoteUser() == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        renderTemplate(response, TEMPLATE_RESOURCE_MODULE_KEY, TEMPLATE_NAME);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (userManager.getRemoteUser() == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        try {
            // Errors map to the same statuses as in the site servlet, except that the 400
            // responses carry no message.
            updateDarkFeatures(request, response);
        } catch (NullPointerException e) {
            // Covers a missing action (checkNotNull) and a missing feature-key parameter, for
            // which Lists.newArrayList receives a null array. An unknown action arrives as
            // IllegalArgumentException below.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (RuntimeException e) {
            // Any other runtime failure, such as one from the manager, is logged at info with its
            // message and at debug with its stack trace, then answered with 500.
            logger.info("Failed to process request: " + e.getMessage());
            logger.debug("Failed to process request", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void updateDarkFeatures(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response)
            throws IOException {
        // trim passes null through, so a missing action still reaches checkNotNull; whitespace
        // around a value is dropped before matching.
        String action = StringUtils.trim(request.getParameter("action"));
        // A missing feature-key parameter gives a null array here, and Lists.newArrayList then
        // throws NullPointerException.
        List<String> featureKeys = Lists.newArrayList(request.getParameterValues("feature-key"));
        Preconditions.checkNotNull(action, "Parameter 'action' is mandatory");
        Preconditions.checkArgument(!featureKeys.isEmpty(), "Parameter 'feature-key' is mandatory");

        // Validate the feature keys.
        if (featureKeys.stream().allMatch(ValidFeatureKeyPredicate::isValidFeatureKey)) {
            // Runs only after all keys pass the check, so one bad key leaves every feature
            // unchanged.
            updateDarkFeatures(action, featureKeys);
            renderTemplate(response, TEMPLATE_RESOURCE_MODULE_KEY, TEMPLATE_NAME);
        } else {
            // The page is returned normally with invalidFeatureKey set, not as an error status.
            renderTemplate(response, Collections.singletonMap("invalidFeatureKey", Boolean.TRUE), TEMPLATE_RESOURCE_MODULE_KEY, TEMPLATE_NAME);
        }

    }

    private void updateDarkFeatures(@Nonnull String action, @Nonnull List<String> featureKeys) throws IOException {
        // Only enable-user and disable-user are accepted, case-insensitively. The site actions
        // enable-global and disable-global fall to the else branch and give 400, so this servlet
        // never changes features for all users.
        if ("enable-user".equalsIgnoreCase(action)) {
            for (String featureKey : featureKeys) {
                darkFeatureManager.enableFeatureForCurrentUser(featureKey);
            }
        } else if ("disable-user".equalsIgnoreCase(action)) {
            for (String featureKey : featureKeys) {
                darkFeatureManager.disableFeatureForCurrentUser(featureKey);
            }
        } else {
            // doPost maps this to 400.
            throw new IllegalArgumentException("Unknown action specified: " + action);
        }
    }

    @Override
    @Nonnull
    protected ContextProvider getContextProvider() {
        // A new provider is built on each call, using this servlet's manager.
        return new UserDarkFeatureContextProvider(darkFeatureManager);
    }
}
