/*
 * Renders the HTML runner page for one or more JS tests, and serves single test source files from
 * plugin resources. The constructor builds one web resource assembler, shared by
 * JsTestResourceHelper and by the data call in renderRunner, so required resources and data are
 * drained together. renderRunner(framework, pluginName) finds and sorts the plugin's tests and
 * hands them to the three-argument renderRunner. That method rewrites script URLs for coverage and
 * locale before calling the Soy runner template. renderTest streams a resolved file as UTF-8
 * JavaScript or answers 404.
 */
package com.atlassian.plugins.jstestrunner.plugin.pages;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.impl.StaticPlugin;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.plugins.jstestrunner.plugin.JsTestResourceHelper;
import com.atlassian.plugins.jstestrunner.plugin.tests.JsTest;
import com.atlassian.plugins.jstestrunner.plugin.tests.JsTestFinder;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunPage {
    private static final Logger LOG = LoggerFactory.getLogger(TestRunPage.class);

    private static final String WEB_RESOURCE = "com.atlassian.plugins.jstestrunner.plugin:runner";
    private static final String SOY_TEMPLATE = "Atlassian.JSTests.Templates.runner";
    private static final String ICONS_WEB_RESOURCE = "com.atlassian.plugins.jstestrunner.plugin:icons";

    private final JsTestResourceHelper resources;
    private final HttpServletRequest req;
    private final HttpServletResponse resp;
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final JsTestFinder testFinder;
    private final WebResourceAssembler assembler;
    private final PluginAccessor pluginAccessor;
    private final ServletContext servletContext;
    private final WebResourceUrlProvider webResourceUrlProvider;

    public TestRunPage(HttpServletRequest req, HttpServletResponse resp,
                       SoyTemplateRenderer soyTemplateRenderer, WebResourceAssemblerFactory assemblerFactory,
                       PluginAccessor pluginAccessor, ServletContext servletContext, WebResourceUrlProvider webResourceUrlProvider) {
        this.req = req;
        this.resp = resp;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.webResourceUrlProvider = webResourceUrlProvider;
        // One assembler per page instance: resources and data required on it build up until
        // JsTestResourceHelper.output drains them.
        this.assembler = assemblerFactory.create().build();
        this.pluginAccessor = pluginAccessor;
        this.servletContext = servletContext;
        this.resources = new JsTestResourceHelper(assembler);
        this.testFinder= new JsTestFinder(pluginAccessor);
    }

    public void renderRunner(String framework, String plugin, List<String> tests) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        // Only qunit, jasmine and mocha are accepted. Any other value throws before the body is
        // written, though the content type has already been set.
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

        // Data is required before resources.output() below, so it is registered on the shared
        // assembler before that call drains it.
        assembler.data().requireData("pluginName", plugin);

        Map<String, Object> ctx = new HashMap<>();
        ctx.put("basePath", req.getContextPath() + "/" + req.getAttribute("externalPath"));
        ctx.put("pluginName", plugin);
        // The helper emits the AMD loader tags first and the requested resources after them;
        // instrumentResources then rewrites their src URLs.
        ctx.put("resources", instrumentResources(plugin, resources.output(), req));
        ctx.put("testName", getTestName(tests));
        ctx.put("tests", tests);
        ctx.put("iconsPrefix", webResourceUrlProvider.getStaticPluginResourceUrl(ICONS_WEB_RESOURCE, "", UrlMode.AUTO));

        PrintWriter out = resp.getWriter();
        soyTemplateRenderer.render(out, WEB_RESOURCE, SOY_TEMPLATE, ctx);
    }

    /**
     * Picks the label shown by the template: null or empty gives "Empty?!", one test gives its own
     * name, and two or more give "All".
     */
    private String getTestName(List<String> tests) {
        final String name;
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
        if(!testFinder.isValidFramework(framework)) {
            throw new RuntimeException("Unknown framework " + framework);
        }

        // Keeps only tests whose type string equals the framework, sorted by name, so
        // "runall/qunit/p" never mixes in files of another type. The framework is validated by
        // JsTestFinder here and checked again by the switch in the other overload.
        List<String> list = testFinder.findTestsInPlugin(pluginName).stream()
                .filter(testFile -> testFile.getType().equals(framework))
                .sorted(Comparator.comparing(JsTest::getName))
                .map(JsTest::getName)
                .collect(Collectors.toList());

        renderRunner(framework, pluginName, list);
    }

    public void renderTest(String pluginName, String fileName) throws IOException {
        Plugin plugin = pluginAccessor.getPlugin(pluginName);
        // A null normalized path or an unknown plugin leads straight to the 404 branch below,
        // without reading anything.
        String resourcePath = normalizeResourcePath(fileName);
        InputStream in;
        if(resourcePath == null || plugin == null) {
            in = null;
        } else if(plugin instanceof StaticPlugin) {
            // Static plugins will not have URLs for resources;
            in = isProtectedWebappPath(resourcePath) ? null : servletContext.getResourceAsStream("/" + resourcePath);
        } else {
            in = plugin.getResourceAsStream(resourcePath);
        }
        if(in == null) {
            LOG.warn("Could not find js file "+pluginName+":"+fileName);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("application/x-javascript;charset=UTF-8");
        // The try-with-resources block closes the reader, and with it the resource stream, after
        // copying.
        try (InputStreamReader reader = new InputStreamReader(in, "UTF-8")) {
            IOUtils.copy(reader, resp.getWriter());
        }
    }

    /**
     * Turns a requested file name into a relative resource path, or null. Example:
     * "/a/./b/../c.js" loses its leading slash and normalizes to "a/c.js". "../x" makes
     * FilenameUtils.normalize return null, and "C:/x" is refused for containing a colon.
     */
    private static String normalizeResourcePath(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Leading slashes and backslashes are removed first so the name is treated as relative;
        // passing true makes normalize use forward slashes in its result.
        String normalized = FilenameUtils.normalize(StringUtils.stripStart(fileName, "/\\"), true);
        if (normalized == null) {
            return null;
        }
        // A leading slash still present after normalize is stripped again, so the result never
        // starts with "/".
        normalized = StringUtils.stripStart(normalized, "/");
        // Rejects results that are empty, still climb above the root, or carry a colon such as a
        // drive or scheme prefix.
        if (normalized.isEmpty() || normalized.equals("..") || normalized.startsWith("../") || normalized.contains(":")) {
            return null;
        }
        return normalized;
    }

    /**
     * Matches case-insensitively using the root locale, so "web-inf/web.xml" is protected but
     * "WEB-INFO/x" is not.
     */
    private static boolean isProtectedWebappPath(String path) {
        String upper = path.toUpperCase(java.util.Locale.ROOT);
        return upper.equals("WEB-INF") || upper.startsWith("WEB-INF/")
                || upper.equals("META-INF") || upper.startsWith("META-INF/");
    }

    /**
     * Rewrites each script src in the helper output according to the coverage and translations
     * query parameters of the current request.
     */
    private String instrumentResources(String plugin, String scripts, HttpServletRequest req) {
        String instrumentedScripts = scripts;
        Pattern findScripts = Pattern.compile("<script.*src=\"([^\"]*)\"");
        Pattern findScriptName = Pattern.compile("/" + plugin + "/");
        List<NameValuePair> requestParams;
        try {
            // The query is parsed again with URIBuilder. A request without a query string yields
            // the text "null" here, which sets neither flag.
            requestParams = new URIBuilder(req.getRequestURI() + "?" + req.getQueryString()).getQueryParams();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // Check if 'translations' and 'coverage' request parameters are defined and True
        boolean translationsEnabled = StreamSupport.stream(requestParams.spliterator(), false).anyMatch(
                nameValuePair -> nameValuePair.getName().equals("translations") &&
                        "true".equals(nameValuePair.getValue())
        );

        boolean coverageEnabled = StreamSupport.stream(requestParams.spliterator(), false).anyMatch(
                nameValuePair -> nameValuePair.getName().equals("coverage") &&
                        "true".equals(nameValuePair.getValue())
        );

        Matcher scriptsMatcher = findScripts.matcher(scripts);
        HashMap<String, String> urlsToReplace = new HashMap<>();

        while (scriptsMatcher.find())
        {
            try {
                String originalScriptUri = scriptsMatcher.group(1);
                URIBuilder scriptUri = new URIBuilder(originalScriptUri);
                // Set the Coverage flag only for the resources created in the same plugin(not AUI and others)
                Boolean isSamePlugin = findScriptName.matcher(originalScriptUri).find();
                if (isSamePlugin && coverageEnabled) scriptUri.setParameter("coverage", "true");
                // We don't need to translate anything, only get the plain english string values, instead
                if (!translationsEnabled) scriptUri.setParameter("locale", "en-MOON");
                // Mapping each original URL to its rewrite removes repeated src values. URLs that
                // URIBuilder cannot parse are skipped and stay unchanged.
                urlsToReplace.put(originalScriptUri, scriptUri.build().toString());
            } catch (URISyntaxException e) {
            }
        }

        // Replacing the full src="..." text, quotes included, keeps a URL from matching inside a
        // longer URL that merely starts with it.
        for( Map.Entry<String,String> entry : urlsToReplace.entrySet() ){
            instrumentedScripts = instrumentedScripts.replace(
                    "src=\"" + entry.getKey() + "\"",
                    "src=\"" + entry.getValue() + "\""
            );
        }
        return instrumentedScripts;
    }
}
