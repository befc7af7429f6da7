/*
 * Routes a servlet path either to the test selection page or to the test run page, which renders a
 * runner or serves a test script. Both servlet variants delegate here and pass the resource lookup
 * and the content-type setter as small interfaces, so this class depends on neither servlet API.
 * The boolean result tells the caller whether the path was handled, and false leads to a 404.
 */
package com.atlassian.plugins.jstestrunner.plugin;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.jstestrunner.plugin.pages.TestRunPage;
import com.atlassian.plugins.jstestrunner.plugin.pages.TestSelectionPage;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerFactory;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class JsTestServletCommon {
    /**
     * Each pattern allows an optional leading slash. For example, "/select/myplugin/extra" gives
     * group 1 "myplugin", and the trailing text is ignored.
     */
    private static final Pattern PATTERN_SELECTOR = Pattern.compile("^/?select/([^/]*).*?$");
    /**
     * For example, "/runall/qunit/a/b" gives framework "qunit" and plugin "a/b", because group 2
     * may span slashes.
     */
    private static final Pattern PATTERN_RUNALL = Pattern.compile("^/?runall/([^/]*)/(.*?)$");
    /**
     * For example, "/run/qunit/p.key/dir/t.js" gives framework "qunit", path "p.key" and test
     * "dir/t.js". A path starting "runall/" never matches here because "run" must be followed
     * directly by a slash.
     */
    private static final Pattern PATTERN_RUN = Pattern.compile("^/?run/([^/]*)/([^/]*)/(.*?)$");
    /**
     * For example, "/js/p.key/dir/t.js" gives plugin "p.key" and file "dir/t.js".
     */
    private static final Pattern PATTERN_JS = Pattern.compile("^/?js/([^/]*)/(.*)$");

    private final PluginAccessor pluginAccessor;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final WebResourceAssemblerFactory assemblerFactory;
    private final WebResourceUrlProvider webResourceUrlProvider;

    @Inject
    public JsTestServletCommon(final WebResourceAssemblerFactory webResourceAssemblerFactory,
                               final PluginAccessor pluginAccessor,
                               final SoyTemplateRenderer soyTemplateRenderer,
                               final WebResourceUrlProvider webResourceUrlProvider) {
        this.assemblerFactory = webResourceAssemblerFactory;
        this.pluginAccessor = pluginAccessor;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.webResourceUrlProvider = webResourceUrlProvider;
    }

    /**
     * Returns true once a page has been written, and false when no route matches or renderTest
     * reports failure.
     */
    boolean render(final String contextPath,
                   final Object externalPath,
                   final String pathInfo,
                   final String queryString,
                   final PrintWriter responseWriter,
                   TomcatContext tomcatContext,
                   final UniversalServletResponse resp) throws IOException {

        // Both pages are built on every request, before the path is examined, and both write to
        // the same response writer.
        TestSelectionPage testSelectionPage = new TestSelectionPage(contextPath, externalPath, soyTemplateRenderer, assemblerFactory, pluginAccessor, responseWriter);
        TestRunPage testRunPage = new TestRunPage(contextPath, externalPath, soyTemplateRenderer, assemblerFactory, pluginAccessor, queryString, responseWriter, tomcatContext, webResourceUrlProvider);

        // A null, blank or "/" path shows the full selection page and falls through to the final
        // return true.
        if (isEmpty(pathInfo) || "/".equals(pathInfo)) {
            testSelectionPage.render();
        } else {
            Matcher m = PATTERN_SELECTOR.matcher(pathInfo);
            if (m.matches()) {
                String plugin = m.group(1);
                testSelectionPage.render(plugin);
                return true;
            }

            m = PATTERN_RUN.matcher(pathInfo);
            if (m.matches()) {
                String framework = m.group(1);
                String path = m.group(2);
                String test = m.group(3);
                testRunPage.renderRunner(framework, path, Collections.singletonList(test));
                return true;
            }

            m = PATTERN_RUNALL.matcher(pathInfo);
            if (m.matches()) {
                String framework = m.group(1);
                String plugin = m.group(2);
                testRunPage.renderRunner(framework, plugin);
                return true;
            }


            m = PATTERN_JS.matcher(pathInfo);
            if (m.matches()) {
                // The content type is switched before renderTest writes anything, replacing the
                // HTML type that the servlet set.
                resp.setContentType("application/x-javascript;charset=UTF-8");
                String plugin = m.group(1);
                String file = m.group(2);
                return testRunPage.renderTest(plugin, file);
            }

            // Paths such as "/other" match no pattern, and false makes the servlet answer 404.
            return false;
        }

        return true;
    }

    /**
     * Whitespace-only strings count as empty, so "  " renders the selection page just like an
     * absent path.
     */
    private static boolean isEmpty(@Nullable String string) {
        return Objects.isNull(string) || string.trim().isEmpty();
    }
}
