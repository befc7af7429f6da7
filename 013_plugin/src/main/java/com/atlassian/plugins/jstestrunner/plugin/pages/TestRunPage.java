/*
 * Renders the HTML runner page for a plugin's JavaScript tests and streams individual test files
 * back as text. The two-argument renderRunner looks up the plugin's tests through JsTestFinder,
 * keeps those whose type equals the framework and passes their sorted names to the three-argument
 * form. That form requires the framework's web resource and builds the Soy context. renderTest
 * picks the file either from the Tomcat context (static plugins or web-static tests, and only if
 * the name is a known test) or from the plugin's own resources, then copies it as UTF-8 into the
 * response writer.
 */
package com.atlassian.plugins.jstestrunner.plugin.pages;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.impl.StaticPlugin;
import com.atlassian.plugins.jstestrunner.plugin.JsTestResourceHelper;
import com.atlassian.plugins.jstestrunner.plugin.TomcatContext;
import com.atlassian.plugins.jstestrunner.plugin.tests.JsTest;
import com.atlassian.plugins.jstestrunner.plugin.tests.JsTestFinder;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerFactory;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunPage {
    private static final Logger LOG = LoggerFactory.getLogger(TestRunPage.class);
    private static final String WEB_RESOURCE = "com.atlassian.plugins.jstestrunner.plugin:runner";
    private static final String SOY_TEMPLATE = "Atlassian.JSTests.Templates.runner";
    private static final String ICONS_WEB_RESOURCE = "com.atlassian.plugins.jstestrunner.plugin:icons";

    private final PrintWriter responseWriter;
    private final String contextPath;
    private final Object externalPath;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final WebResourceAssembler assembler;
    private final JsTestResourceHelper resources;
    private final JsTestFinder testFinder;
    private final PluginAccessor pluginAccessor;
    private final WebResourceUrlProvider webResourceUrlProvider;
    private final TomcatContext tomcatContext;
    private final String queryString;

    @Inject
    public TestRunPage(
            String contextPath,
            Object externalPath,
            SoyTemplateRenderer soyTemplateRenderer,
            WebResourceAssemblerFactory assemblerFactory,
            PluginAccessor pluginAccessor,
            String queryString,
            PrintWriter responseWriter,
            TomcatContext tomcatContext,
            WebResourceUrlProvider webResourceUrlProvider) {
        this.contextPath = contextPath;
        this.externalPath = externalPath;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.queryString = queryString;
        this.responseWriter = responseWriter;
        this.webResourceUrlProvider = webResourceUrlProvider;
        // One assembler per page, shared with the JsTestResourceHelper, so resources required
        // through the helper and the pluginName data end up in the same output.
        this.assembler = assemblerFactory.create().build();
        this.pluginAccessor = pluginAccessor;
        this.tomcatContext = tomcatContext;

        this.resources = new JsTestResourceHelper(assembler);
        this.testFinder = new JsTestFinder(pluginAccessor);
    }

    public void renderRunner(String framework, String plugin, List<String> tests) throws IOException {
        // Each supported framework adds its own run resource; any other value throws before
        // anything is rendered.
        switch (framework) {
            case "qunit":
                resources.require("com.atlassian.plugins.jstestrunner.plugin:run-qunit");
                break;
            case "jasmine":
                resources.require("com.atlassian.plugins.jstestrunner.plugin:run-jasmine");
                break;
            case "mocha":
                resources.require("com.atlassian.plugins.jstestrunner.plugin:run-mocha");
                break;
            default:
                throw new RuntimeException("Unknwon framework " + framework);
        }
        assembler.data().requireData("pluginName", plugin);

        Map<String, Object> ctx = new HashMap<>();
        ctx.put("basePath", contextPath + "/" + externalPath);
        ctx.put("pluginName", plugin);
        // output() is read only after the require and requireData calls above, so the markup
        // includes them; the script tags are then rewritten by instrumentResources.
        ctx.put("resources", instrumentResources(plugin, resources.output()));
        ctx.put("testName", getTestName(tests));
        ctx.put("tests", tests);
        ctx.put("iconsPrefix", webResourceUrlProvider.getStaticPluginResourceUrl(ICONS_WEB_RESOURCE, "", UrlMode.AUTO));

        soyTemplateRenderer.render(responseWriter, WEB_RESOURCE, SOY_TEMPLATE, ctx);
    }

    /**
     * No tests or null gives "Empty?!", one test gives its own name, and two or more, such as
     * ["a.js", "b.js"], give "All".
     */
    private String getTestName(List<String> tests) {
        String name;
        if (tests == null || tests.isEmpty()) {
            name = "Empty?!";
        } else if (tests.size() == 1) {
            name = tests.get(0);
        } else {
            name = "All";
        }
        return name;
    }


    public void renderRunner(String framework, String pluginName) throws IOException {
        // Validated through JsTestFinder before the tests are searched, so an unknown framework
        // fails without a plugin lookup.
        if (!testFinder.isValidFramework(framework)) {
            throw new RuntimeException("Unknown framework " + framework);
        }

        // Names are sorted before being passed on, so the runner lists the tests alphabetically.
        List<String> list = testFinder.findTestsInPlugin(pluginName).stream()
            .filter(testFile -> testFile.getType().equals(framework))
            .sorted(Comparator.comparing(JsTest::getName))
            .map(JsTest::getName)
            .collect(Collectors.toList());

        renderRunner(framework, pluginName, list);
    }

    public boolean renderTest(String pluginName, String fileName) throws IOException {
        InputStream in;
        Plugin plugin = pluginAccessor.getPlugin(pluginName);
        // Static plugins and web-static tests are read from the Tomcat context root as "/" +
        // fileName, and only when the name matches a test found for the plugin. Any other file
        // name yields null.
        if (plugin instanceof StaticPlugin || isWebStatic(pluginName, fileName)) {
            in = isKnownTest(pluginName, fileName) ? tomcatContext.getResourceAsStream("/" + fileName) : null;
        } else {
            in = plugin == null ? null : plugin.getResourceAsStream(fileName);
        }
        // Null here covers a missing plugin, an unknown test name and a resource that does not
        // exist; nothing is written and the caller gets false.
        if (in == null) {
            LOG.warn("Could not find js file " + pluginName + ":" + fileName);
            return false;
        } else {
            // Closing the reader also closes the stream; the response writer stays open for the
            // caller.
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                copy(reader, responseWriter);
            }
            return true;
        }
    }

    private boolean isKnownTest(String pluginName, String resourceName) throws IOException {
        return testFinder.findTestsInPlugin(pluginName).stream()
            .anyMatch(jsTest -> jsTest.getName().equals(resourceName));
    }

    /**
     * Takes the web-static flag of the first test with this exact name; false when no test
     * matches.
     */
    private boolean isWebStatic(String pluginName, String resourceName) throws IOException {
        return testFinder.findTestsInPlugin(pluginName).stream()
            .filter(jsTest -> jsTest.getName().equals(resourceName))
            .findFirst()
            .map(JsTest::isWebStatic)
            .orElse(Boolean.FALSE);

    }

    /**
     * Adds locale=en-MOON to each script src in the rendered resource markup unless the page's own
     * query string has translations=true. For example, src="/s/a.js?x=1" becomes
     * src="/s/a.js?x=1&locale=en-MOON", and setParameter replaces any locale already present.
     */
    private String instrumentResources(String plugin, String scripts) {
        String instrumentedScripts = scripts;

        Pattern findScripts = Pattern.compile("<script.*src=\"([^\"]*)\"");

        Pattern _scriptFileNamePrefix = Pattern.compile("/" + plugin + "/");


        List<NameValuePair> requestParams;
        try {
            // The query string is parsed by appending it to a fixed absolute URI, since URIBuilder
            // needs a full URI; a malformed one becomes a RuntimeException.
            requestParams = new URIBuilder("https://example.com/?" + queryString).getQueryParams();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        boolean translationsEnabled = StreamSupport.stream(requestParams.spliterator(), false)
            .anyMatch(nameValuePair -> nameValuePair.getName().equals("translations") && "true".equals(nameValuePair.getValue()));

        Matcher scriptsMatcher = findScripts.matcher(scripts);
        // Keyed by the original src, so a URL that appears several times is rewritten once and
        // each of its occurrences replaced.
        HashMap<String, String> urlsToReplace = new HashMap<>();
        while (scriptsMatcher.find()) {
            try {
                String originalScriptUri = scriptsMatcher.group(1);
                URIBuilder scriptUri = new URIBuilder(originalScriptUri);
                if (!translationsEnabled) {
                    scriptUri.setParameter("locale", "en-MOON");
                }
                urlsToReplace.put(originalScriptUri, scriptUri.build().toString());
            } catch (URISyntaxException e) {
                // This is OK, not all script tags have URI-compatible URLs.
            }
        }

        // The quoted src="..." text is matched literally, so only whole attribute values are
        // replaced and not substrings of other URLs.
        for (Map.Entry<String,String> entry : urlsToReplace.entrySet()) {
            instrumentedScripts = instrumentedScripts.replace("src=\"" + entry.getKey() + "\"", "src=\"" + entry.getValue() + "\"");
        }

        return instrumentedScripts;
    }

    /**
     * Copies in 1024-character chunks until read returns -1 and returns the total copied;
     * renderTest ignores the count.
     */
    private static int copy(Reader input, Writer output) throws IOException {
        final char[] buffer = new char[1024];
        int count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }


}
