/*
 * Base class for servlets that write a Soy template as their HTML response. Subclasses call
 * renderTemplate with the template's resource module key and name, and supply the ContextProvider
 * whose context map is what the template sees.
 */
package com.atlassian.plugins.features.ui;

import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the servlets that answer with a Soy template, rendered over the context of the servlet's context
 * provider.
 */
public abstract class SoyTemplateServlet extends HttpServlet {
    private final SoyTemplateRenderer soyTemplateRenderer;

    protected SoyTemplateServlet(SoyTemplateRenderer soyTemplateRenderer) {
        this.soyTemplateRenderer = soyTemplateRenderer;
    }

    protected void renderTemplate(HttpServletResponse response, String templateResourceModuleKey, String templateName)
            throws IOException {
        // Renders with an empty starting context, leaving every value to the provider.
        renderTemplate(response, Collections.emptyMap(), templateResourceModuleKey, templateName);
    }

    protected void renderTemplate(HttpServletResponse response, Map<String, Object> context,
                                  String templateResourceModuleKey, String templateName) throws IOException {
        // Set before getWriter, because the servlet writer takes its UTF-8 encoding from the
        // content type at the moment it is obtained.
        response.setContentType("text/html;charset=UTF-8");
        soyTemplateRenderer.render(response.getWriter(), templateResourceModuleKey, templateName,
                getContextProvider().getContextMap(context));
    }

    @Nonnull
    protected abstract ContextProvider getContextProvider();
}
