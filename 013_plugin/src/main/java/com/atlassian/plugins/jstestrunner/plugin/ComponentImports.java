/*
 * Marks four host services with @ComponentImport so the Spring scanner makes them available for
 * injection. These are the same four types that JsTestServletCommon's constructor receives.
 */
package com.atlassian.plugins.jstestrunner.plugin;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerFactory;

public class ComponentImports {
    @ComponentImport
    PluginAccessor pluginAccessor;
    @ComponentImport
    SoyTemplateRenderer soyTemplateRenderer;
    @ComponentImport
    WebResourceAssemblerFactory assemblerFactory;
    @ComponentImport
    WebResourceUrlProvider webResourceUrlProvider;
}
