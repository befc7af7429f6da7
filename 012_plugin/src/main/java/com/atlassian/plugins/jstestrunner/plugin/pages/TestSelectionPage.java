/*
 * Renders the test selection page, listing test suites either for every plugin or for one named
 * plugin. Both render methods feed renderTestSelection, which requires the selection web resource
 * and sorts suites and their tests by name in place. It then passes them, with the resource HTML
 * and the base path, to the Soy template. Each instance owns its own assembler through
 * JsTestResourceHelper, so resources are drained once per page render.
 */
package com.atlassian.plugins.jstestrunner.plugin.pages;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.jstestrunner.plugin.JsTestResourceHelper;
import com.atlassian.plugins.jstestrunner.plugin.tests.JsTest;
import com.atlassian.plugins.jstestrunner.plugin.tests.JsTestFinder;
import com.atlassian.plugins.jstestrunner.plugin.tests.JsTestSuite;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerFactory;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestSelectionPage {
    private static final String WEB_RESOURCE = "com.atlassian.plugins.jstestrunner.plugin:test-selection";
    private static final String SOY_TEMPLATE = "Atlassian.JSTests.Templates.testSelection";

    private final JsTestResourceHelper resources;
    private final HttpServletRequest req;
    private final HttpServletResponse resp;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final JsTestFinder testFinder;

    public TestSelectionPage(HttpServletRequest req, HttpServletResponse resp, SoyTemplateRenderer soyTemplateRenderer,
                             WebResourceAssemblerFactory assemblerFactory, PluginAccessor pluginAccessor) {
        this.req = req;
        this.resp = resp;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.resources = new JsTestResourceHelper(assemblerFactory.create().build());
        this.testFinder = new JsTestFinder(pluginAccessor);
    }

    public void render() throws IOException {
        List<JsTestSuite> tests = testFinder.findTestsInAllPlugins();
        renderTestSelection(tests);
    }

    /**
     * The single suite, named after the requested plugin, goes into a mutable list because
     * renderTestSelection sorts that list in place.
     */
    public void render(String plugin) throws IOException {
        ArrayList<JsTestSuite> jsTestSuites = Lists.newArrayList();
        jsTestSuites.add(new JsTestSuite(plugin, testFinder.findTestsInPlugin(plugin)));
        renderTestSelection(jsTestSuites);
    }

    private void renderTestSelection(List<JsTestSuite> testSuites) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        resources.require("com.atlassian.plugins.jstestrunner.plugin:test-selection");

        // Sorting changes the passed list and each suite's test list directly, so both must allow
        // modification.
        testSuites.sort(Comparator.comparing(JsTestSuite::getName));
        testSuites.forEach(testSuite -> testSuite.getTests().sort(Comparator.comparing(JsTest::getName)));

        Map<String, Object> ctx = new HashMap<>();
        ctx.put("tests", testSuites);
        // output is called after require, so the selection resource appears in the emitted tags
        // after the AMD loader.
        ctx.put("resources", resources.output());
        // basePath joins the context path with the externalPath request attribute set by
        // UrlRewriteFilter, the same way TestRunPage builds it.
        ctx.put("basePath", req.getContextPath() + "/" + req.getAttribute("externalPath"));

        PrintWriter out = resp.getWriter();
        soyTemplateRenderer.render(out, WEB_RESOURCE, SOY_TEMPLATE, ctx);
    }
}
