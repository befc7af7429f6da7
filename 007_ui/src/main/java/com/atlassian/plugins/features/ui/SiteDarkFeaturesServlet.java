/*
 * Serves the site-wide feature management page and turns features on or off for all users. GET and
 * POST both require canManageFeaturesForAllUsers first and then a web sudo session. A GET renders
 * the page. A POST reads the action and feature-key parameters, checks every key, applies the
 * change through the DarkFeatureManager and re-renders the same Soy template. getContextProvider
 * gives the base class a SiteDarkFeatureContextProvider built on the same manager.
 */
package com.atlassian.plugins.features.ui;

import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.features.ValidFeatureKeyPredicate;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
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
 * Servlet to perform all of the management for site dark features.
 */
public class SiteDarkFeaturesServlet extends SoyTemplateServlet {
    /**
     * Module key of the web resource that holds the Soy templates; renderTemplate uses it together
     * with TEMPLATE_NAME to pick the page.
     */
    private static final String TEMPLATE_RESOURCE_MODULE_KEY =
            "com.atlassian.plugins.atlassian-dark-features-ui-plugin:dark-features-soy-template";
    private static final String TEMPLATE_NAME =
            "com.atlassian.plugins.features.ui.siteDarkFeaturesPage";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final WebSudoManager webSudoManager;
    private final DarkFeatureManager darkFeatureManager;

    public SiteDarkFeaturesServlet(SoyTemplateRenderer soyTemplateRenderer,
                                   WebSudoManager webSudoManager,
                                   DarkFeatureManager darkFeatureManager) {
        super(soyTemplateRenderer);
        this.webSudoManager = webSudoManager;
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The permission check comes before web sudo, so a user without site-wide rights gets 403
        // and is never asked to re-authenticate.
        if (!darkFeatureManager.canManageFeaturesForAllUsers()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        try {
            // Throws WebSudoSessionException when the session has no active web sudo. The catch
            // then hands the request to enforceWebSudoProtection instead of rendering, so even
            // viewing the page needs web sudo.
            webSudoManager.willExecuteWebSudoRequest(request);
            renderTemplate(response, TEMPLATE_RESOURCE_MODULE_KEY, TEMPLATE_NAME);
        } catch (WebSudoSessionException e) {
            //Enforce web sudo required for read only access
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (!darkFeatureManager.canManageFeaturesForAllUsers()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        try {
            // Unlike GET, a POST without web sudo is not sent on to authenticate; the
            // WebSudoSessionException catch below answers it with 403.
            webSudoManager.willExecuteWebSudoRequest(request);
            updateDarkFeatures(request, response);
        } catch (NullPointerException e) {
            // A missing action fails Preconditions.checkNotNull. A missing feature-key parameter
            // gives Lists.newArrayList a null array, which it rejects with NullPointerException.
            // Both cases, and IllegalArgumentException, become 400 with the exception message.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (WebSudoSessionException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } catch (RuntimeException e) {
            // This clause catches runtime failures the narrower clauses above did not, such as
            // failures from the manager. The message is logged at info and the stack trace only at
            // debug, and the client gets 500.
            logger.info("Failed to process request: " + e.getMessage());
            logger.debug("Failed to process request", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void updateDarkFeatures(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response)
            throws IOException {
        // StringUtils.trim returns null for a null parameter, so the checkNotNull below still
        // catches a missing action. Surrounding whitespace is dropped, so " enable-global " still
        // matches.
        String action = StringUtils.trim(request.getParameter("action"));
        // getParameterValues returns null when feature-key is absent, and Lists.newArrayList then
        // throws NullPointerException before checkArgument runs.
        List<String> featureKeys = Lists.newArrayList(request.getParameterValues("feature-key"));
        Preconditions.checkNotNull(action, "Parameter 'action' is mandatory");
        Preconditions.checkArgument(!featureKeys.isEmpty(), "Parameter 'feature-key' is mandatory");

        // Validate the feature keys.
        if (featureKeys.stream().allMatch(ValidFeatureKeyPredicate::isValidFeatureKey)) {
            // Runs only once every key has passed the check above, so one invalid key leaves all
            // features unchanged. The page is rendered again afterwards to show the new state.
            updateDarkFeatures(action, featureKeys);
            renderTemplate(response, TEMPLATE_RESOURCE_MODULE_KEY, TEMPLATE_NAME);
        } else {
            // invalidFeatureKey is extra template data that marks the error; the response is still
            // the normal page, not an error status.
            renderTemplate(response, Collections.singletonMap("invalidFeatureKey", Boolean.TRUE), TEMPLATE_RESOURCE_MODULE_KEY, TEMPLATE_NAME);
        }
    }

    /**
     * The action is matched case-insensitively, so "ENABLE-GLOBAL" works. Keys are applied one at
     * a time with no rollback: if the manager throws on the third key, the first two stay changed
     * and doPost reports the failure.
     */
    private void updateDarkFeatures(@Nonnull String action, @Nonnull List<String> featureKeys) throws IOException {
        if ("enable-global".equalsIgnoreCase(action)) {
            for (String featureKey : featureKeys) {
                darkFeatureManager.enableFeatureForAllUsers(featureKey);
            }
        } else if ("disable-global".equalsIgnoreCase(action)) {
            for (String featureKey : featureKeys) {
                darkFeatureManager.disableFeatureForAllUsers(featureKey);
            }
        } else {
            // Any other action ends up here, and doPost turns it into a 400 that carries this
            // message.
            throw new IllegalArgumentException("Unknown action specified: " + action);
        }
    }

    @Override
    @Nonnull
    protected ContextProvider getContextProvider() {
        // A new provider is built on each call and shares this servlet's manager.
        return new SiteDarkFeatureContextProvider(darkFeatureManager);
    }
}
