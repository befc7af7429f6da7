/*
 * Builds the test selection page, either for every plugin or for one named plugin. Both render
 * paths feed a list of JsTestSuite into renderTestSelection. That method sorts suites and the
 * tests inside them by name, requires the page's web resource and renders the Soy template with
 * the suites, the resource markup and the base path.
 */
package com.atlassian.plugins.jstestrunner.plugin.pages;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.jstestrunner.plugin.JsTestResourceHelper;
import com.atlassian.plugins.jstestrunner.plugin.tests.JsTest;
import com.atlassian.plugins.jstestrunner.plugin.tests.JsTestFinder;
import com.atlassian.plugins.jstestrunner.plugin.tests.JsTestSuite;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerFactory;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main page for displaying the results of finding tests via the {@link JsTestFinder} and rendering them,
 * grouped by plugin.
 */
public class TestSelectionPage {
    private static final String WEB_RESOURCE = "com.atlassian.plugins.jstestrunner.plugin:test-selection";
    private static final String SOY_TEMPLATE = "Atlassian.JSTests.Templates.testSelection";

    private final PrintWriter responseWriter;
    private final String contextPath;
    private final Object externalPath;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final JsTestResourceHelper resources;
    private final JsTestFinder testFinder;

    @Inject
    public TestSelectionPage(
            String contextPath,
            Object externalPath,
            SoyTemplateRenderer soyTemplateRenderer,
            WebResourceAssemblerFactory assemblerFactory,
            PluginAccessor pluginAccessor,
            PrintWriter responseWriter) {
        this.contextPath = contextPath;
        this.externalPath = externalPath;
        this.soyTemplateRenderer = soyTemplateRenderer;
        // A new assembler for each page instance, so the resource markup covers only this page.
        this.resources = new JsTestResourceHelper(assemblerFactory.create().build());
        testFinder = new JsTestFinder(pluginAccessor);
        this.responseWriter = responseWriter;
    }

    public void render() throws IOException {
        List<JsTestSuite> tests = testFinder.findTestsInAllPlugins();
        renderTestSelection(tests);
    }

    public void render(String plugin) throws IOException {
        // A mutable list, because renderTestSelection sorts it in place.
        ArrayList<JsTestSuite> jsTestSuites = new ArrayList<>();
        jsTestSuites.add(new JsTestSuite(plugin, testFinder.findTestsInPlugin(plugin)));
        renderTestSelection(jsTestSuites);
    }

    private void renderTestSelection(List<JsTestSuite> testSuites) {
        resources.require(WEB_RESOURCE);
        // Sorting happens in place on the suite list and on each suite's test list, so the lists
        // returned by JsTestFinder and getTests must be modifiable.
        testSuites.sort(Comparator.comparing(JsTestSuite::getName));
        testSuites.forEach(testSuite -> testSuite.getTests().sort(Comparator.comparing(JsTest::getName)));

        Map<String, Object> ctx = new HashMap<>();
        ctx.put("tests", testSuites);
        // Read after the require above, so the selection page's resource is included.
        ctx.put("resources", resources.output());
        // With context path "/jira" and external path "qunit" this gives "/jira/qunit".
        ctx.put("basePath", contextPath + "/" + externalPath);

        soyTemplateRenderer.render(responseWriter, WEB_RESOURCE, SOY_TEMPLATE, ctx);
    }
}
