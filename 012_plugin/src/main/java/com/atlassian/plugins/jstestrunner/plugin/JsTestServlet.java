/*
 * Dispatches GET requests for the JS test runner by matching the request's path info against a
 * fixed set of regular expressions. An empty or "/" path shows the selection page for every
 * plugin, and select/, run/, runall/ and js/ paths go to a TestSelectionPage or TestRunPage. Both
 * pages are built fresh for each request from the injected renderer, assembler factory, plugin
 * accessor and URL provider, and they are bound to that request and response.
 */
package com.atlassian.plugins.jstestrunner.plugin;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.plugins.jstestrunner.plugin.pages.TestRunPage;
import com.atlassian.plugins.jstestrunner.plugin.pages.TestSelectionPage;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * {@link HttpServlet} that can display our test runners.
 */
public class JsTestServlet extends HttpServlet {
    private final PluginAccessor pluginAccessor;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final WebResourceAssemblerFactory assemblerFactory;
    private final WebResourceUrlProvider webResourceUrlProvider;

    /**
     * Each pattern allows an optional leading slash, and each ([^/]*) group stops at the next
     * slash. The final (.*?) group of RUN, RUNALL and JS may span further slashes, while SELECTOR
     * ignores anything after its first segment.
     */
    private static class Patterns {
        private static final Pattern SELECTOR = Pattern.compile("^/?select/([^/]*).*?$");
        private static final Pattern RUNALL= Pattern.compile("^/?runall/([^/]*)/(.*?)$");
        private static final Pattern RUN = Pattern.compile("^/?run/([^/]*)/([^/]*)/(.*?)$");
        private static final Pattern JS = Pattern.compile("^/?js/([^/]*)/(.*)$");
    }

    public JsTestServlet(WebResourceAssemblerFactory webResourceAssemblerFactory, PluginAccessor pluginAccessor,
                         SoyTemplateRenderer soyTemplateRenderer, WebResourceUrlProvider webResourceUrlProvider) {
        this.assemblerFactory = webResourceAssemblerFactory;
        this.pluginAccessor = pluginAccessor;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.webResourceUrlProvider = webResourceUrlProvider;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Both pages are constructed up front even though at most one renders; each constructor
        // creates its own web resource assembler.
        TestSelectionPage testSelectionPage = new TestSelectionPage(req, resp, soyTemplateRenderer,
                assemblerFactory, pluginAccessor);
        TestRunPage testRunPage = new TestRunPage(req, resp, soyTemplateRenderer, assemblerFactory, pluginAccessor,
                getServletContext(), webResourceUrlProvider);

        // Path info is what follows the servlet mapping, and isEmpty treats null and "" alike. A
        // path matching none of the patterns below reaches the end of the method with nothing
        // written to the response.
        String pi = req.getPathInfo();

        // There's been a request to select which tests to run
        if(StringUtils.isEmpty(pi) || "/".equals(pi)) {
            testSelectionPage.render();
        } else {
            Matcher m = Patterns.SELECTOR.matcher(pi);
            if(m.matches()) {
                String plugin = m.group(1);
                testSelectionPage.render(plugin);

                return;
            }

            // There's been a request to run a specific test and show the html runner
            m = Patterns.RUN.matcher(pi);
            // RUN is tried before RUNALL, but their prefixes differ ("run/" vs "runall/"), so the
            // order does not decide which one matches. Example: "/run/qunit/my.plugin/a/b-test.js"
            // gives "qunit", "my.plugin" and "a/b-test.js", and the test list holds only that one
            // name.
            if(m.matches()) {
                String framework = m.group(1);
                String path = m.group(2);
                String test = m.group(3);
                testRunPage.renderRunner(framework, path, Collections.singletonList(test));

                return;
            }

            // There's been a request to run all tests and show the html runner
            m = Patterns.RUNALL.matcher(pi);
            if(m.matches()) {
                String framework = m.group(1);
                String plugin = m.group(2);
                // Everything after the framework segment, slashes included, is taken as the plugin
                // name.
                testRunPage.renderRunner(framework, plugin);

                return;
            }

            // There's been a request to return the source of a specific test
            m = Patterns.JS.matcher(pi);
            if(m.matches()) {
                String plugin = m.group(1);
                String file = m.group(2);
                // For "/js/my.plugin/dir/x.js" the file is "dir/x.js"; renderTest normalizes and
                // checks it before any resource lookup.
                testRunPage.renderTest(plugin, file);

                return;
            }
        }
    }
}
