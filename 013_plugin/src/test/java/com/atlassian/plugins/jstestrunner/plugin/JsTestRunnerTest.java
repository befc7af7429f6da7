/*
 * Runs the JS test runner plug-in inside a host that is started once for the class. A generated
 * plug-in jar declares four tests: three packed in the jar and one served from the web application
 * folder. Every HTTP test loops over both front ends and expects the same results from each: the
 * selection page, the per-plug-in selection, single-test runner pages, run-all pages per framework
 * and the raw test files. The last test builds its own DynamicModules against a stub
 * PluginAccessor. It checks which require-handler patch is registered for each web-resource REST
 * version, and that onStop removes it again.
 */
package com.atlassian.plugins.jstestrunner.plugin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.impl.StaticPlugin;
import com.atlassian.plugins.host.Host;
import com.atlassian.plugins.host.LoadedPlugin;
import com.atlassian.plugins.jstestrunner.plugin.dynamic.DynamicModules;
import com.atlassian.pocketknife.api.lifecycle.modules.DynamicModuleDescriptorFactory;

import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A plug-in jar with JS tests in the host's plugins folder; the host runs under the context path /ctx. Each route is
 * checked through both front ends: javax at /jstest, jakarta at /jstest-jakarta.
 */
class JsTestRunnerTest
{
    /**
     * Key of the generated plug-in; it appears in every expected link and script path.
     */
    private static final String PLUGIN = "com.example.jstests";
    /**
     * These paths already include the /ctx context path, which is why get strips /ctx from the
     * base URL before appending them.
     */
    private static final String[] FRONT_ENDS = {"/ctx/jstest", "/ctx/jstest-jakarta"};

    @TempDir
    static Path folder;
    private static Host host;

    @BeforeAll
    static void startHost() throws Exception
    {
        // The host is pointed at both subfolders of the class's temporary folder, plugins and
        // webapp, through system properties below.
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(plugins.resolve("jstests.jar").toFile())))
        {
            // The descriptor declares three qunit resources and one mocha resource in the order
            // math, array, string, static. static-test.js carries the source param
            // webContextStatic and is not packed into the jar.
            add(jar, "atlassian-plugin.xml", "<atlassian-plugin key=\"" + PLUGIN + "\" name=\"JS tests\">"
                    + "<plugin-info><version>1.0</version></plugin-info>"
                    + "<resource type=\"qunit\" name=\"tests/math-test.js\" location=\"tests/math-test.js\"/>"
                    + "<resource type=\"qunit\" name=\"tests/array-test.js\" location=\"tests/array-test.js\"/>"
                    + "<resource type=\"mocha\" name=\"tests/string-test.js\" location=\"tests/string-test.js\"/>"
                    + "<resource type=\"qunit\" name=\"static-test.js\" location=\"static-test.js\">"
                    + "<param name=\"source\" value=\"webContextStatic\"/></resource>"
                    + "</atlassian-plugin>");
            // Each file starts with distinct text, such as 'adds' or 'static', so
            // testFilesAreServedFromThePluginOrTheWebApp can tell which file was served.
            add(jar, "tests/math-test.js", "QUnit.test('adds', function (assert) { assert.equal(1 + 1, 2); });");
            add(jar, "tests/array-test.js", "QUnit.test('finds', function (assert) { assert.equal([1].indexOf(1), 0); });");
            add(jar, "tests/string-test.js", "describe('string', function () { it('trims', function () {}); });");
        }
        Path webApp = Files.createDirectories(folder.resolve("webapp"));
        // The webContextStatic test exists only here, outside the jar.
        Files.writeString(webApp.resolve("static-test.js"), "QUnit.test('static', function (assert) { assert.ok(true); });");

        System.setProperty("host.port", "0");
        System.setProperty("host.contextPath", "/ctx");
        System.setProperty("host.plugins", plugins.toString());
        System.setProperty("host.webapp", webApp.toString());
        host = new Host();
        host.start();
        // Once the host has started, the path-related properties are cleared so that hosts started
        // later in the same JVM do not inherit them; host.port stays set.
        System.clearProperty("host.contextPath");
        System.clearProperty("host.plugins");
        System.clearProperty("host.webapp");
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        host.stop();
    }

    @Test
    void selectionPageLinksEveryTestOfEveryPluginSortedByName() throws Exception
    {
        for (String frontEnd : FRONT_ENDS)
        {
            // The expected order is by resource name, not by declaration order. static-test.js
            // sorts before tests/array-test.js, then tests/math-test.js, then
            // tests/string-test.js, and each link carries its own framework.
            assertEquals(List.of(frontEnd + "/run/qunit/" + PLUGIN + "/static-test.js",
                    frontEnd + "/run/qunit/" + PLUGIN + "/tests/array-test.js",
                    frontEnd + "/run/qunit/" + PLUGIN + "/tests/math-test.js",
                    frontEnd + "/run/mocha/" + PLUGIN + "/tests/string-test.js"), testLinks(get(frontEnd + "/").body()));
            // Without the trailing slash the page still lists the suite, labelled with the plug-in
            // key.
            assertTrue(get(frontEnd).body().contains("class=\"test-suite\">" + PLUGIN + "<"));
        }
    }

    @Test
    void selectPageShowsOnePlugin() throws Exception
    {
        for (String frontEnd : FRONT_ENDS)
        {
            // Anything after the plug-in key in /select is ignored. The runner plug-in itself
            // declares no tests, so its page has no links.
            assertEquals(4, testLinks(get(frontEnd + "/select/" + PLUGIN + "/ignored").body()).size());
            assertEquals(List.of(), testLinks(get(frontEnd + "/select/com.atlassian.plugins.jstestrunner.plugin").body()));
        }
    }

    @Test
    void runnerPageLoadsTheFrameworkAndTheTest() throws Exception
    {
        for (String frontEnd : FRONT_ENDS)
        {
            String page = get(frontEnd + "/run/qunit/" + PLUGIN + "/tests/math-test.js").body();
            assertTrue(page.contains("<title>tests/math-test.js</title>"), page);
            // By default the loader and framework URLs carry locale=en-MOON.
            assertTrue(page.contains(":ajs-amd-loader/amd-loader.js?locale=en-MOON\"></script>"), page);
            assertTrue(page.contains(":run-qunit/qunit.js?locale=en-MOON\"></script>"), page);
            assertTrue(page.contains("<script src=\"" + frontEnd + "/js/" + PLUGIN + "/tests/math-test.js\"></script>"), page);
            assertTrue(page.contains("WRM_DATA[\"pluginName\"] = \"" + PLUGIN + "\""), page);
            // The icon link keeps the /ctx download path whichever front end served the page.
            assertTrue(page.contains("href=\"/ctx/download/resources/com.atlassian.plugins.jstestrunner.plugin:icons/runner.svg\""));

            String translated = get(frontEnd + "/run/mocha/" + PLUGIN + "/tests/string-test.js?translations=true").body();
            // With translations=true the mocha script is requested with no locale at all.
            assertTrue(translated.contains(":run-mocha/mocha.js\"></script>") && !translated.contains("en-MOON"), translated);
            // An unknown framework name answers 500, not 404.
            assertEquals(500, get(frontEnd + "/run/nunit/" + PLUGIN + "/tests/math-test.js").statusCode());
        }
    }

    @Test
    void runAllPageRunsEveryTestOfTheFramework() throws Exception
    {
        for (String frontEnd : FRONT_ENDS)
        {
            String page = get(frontEnd + "/runall/qunit/" + PLUGIN).body();
            assertTrue(page.contains("<title>All</title>"), page);
            String js = frontEnd + "/js/" + PLUGIN + "/";
            // Only qunit tests appear, in name order, as consecutive script tags that end the
            // body. The mocha test is left out.
            assertTrue(page.contains("<script src=\"" + js + "static-test.js\"></script><script src=\"" + js
                    + "tests/array-test.js\"></script><script src=\"" + js + "tests/math-test.js\"></script></body>"), page);
            assertFalse(page.contains("string-test.js"));
        }
    }

    @Test
    void testFilesAreServedFromThePluginOrTheWebApp() throws Exception
    {
        for (String frontEnd : FRONT_ENDS)
        {
            HttpResponse<String> test = get(frontEnd + "/js/" + PLUGIN + "/tests/math-test.js");
            // Test files are served as application/x-javascript with the UTF-8 charset.
            assertEquals("application/x-javascript;charset=UTF-8", test.headers().firstValue("Content-Type").orElse(null));
            assertTrue(test.body().startsWith("QUnit.test('adds'"));
            // static-test.js is not in the jar, so this body can only come from the web app
            // folder.
            assertTrue(get(frontEnd + "/js/" + PLUGIN + "/static-test.js").body().startsWith("QUnit.test('static'"));
            assertEquals(404, get(frontEnd + "/js/" + PLUGIN + "/tests/missing-test.js").statusCode());
        }
    }

    @Test
    void otherPathsAreNotFound() throws Exception
    {
        for (String frontEnd : FRONT_ENDS)
        {
            assertEquals(404, get(frontEnd + "/elsewhere").statusCode());
            // A plug-in key with no file path after it is not a test file.
            assertEquals(404, get(frontEnd + "/js/" + PLUGIN).statusCode());
        }
    }

    @Test
    void startRegistersTheAuxModulesForTheHostsWebResourceRestVersionAndStopRemovesThem()
    {
        LoadedPlugin runner = (LoadedPlugin) host.getService(PluginAccessor.class).getPlugin("com.atlassian.plugins.jstestrunner.plugin");
        // The host's own start registered the v3 patch, so it is the baseline before and after
        // every round.
        assertEquals(List.of("wrm-require-handler-patch-v3"), patches(runner));

        // The mapping is not monotonic. 4.0.0 and 4.0.5 give v1, although the lower versions 3.7.1
        // and 3.8.0 give v2; 3.5.0 also gives v1, 4.1.1 and 4.2.0 give v2, and 5.x gives v3.
        Map<String, String> expected = Map.of("5.0.0", "v3", "5.1.0", "v3", "4.2.0", "v2", "4.1.1", "v2", "3.8.0", "v2",
                "3.7.1", "v2", "3.5.0", "v1", "4.0.0", "v1", "4.0.5", "v1");
        for (Map.Entry<String, String> version : expected.entrySet())
        {
            // Each round uses a fresh DynamicModules with the stub accessor and the host's
            // descriptor factory. onStop must follow onStart so the next round begins from the v3
            // baseline alone.
            DynamicModules dynamicModules = new DynamicModules(accessor(version.getKey(), runner),
                    host.getService(DynamicModuleDescriptorFactory.class));
            dynamicModules.onStart();
            // contains, not equals, because the host's own v3 patch stays registered alongside the
            // added one.
            assertTrue(patches(runner).contains("wrm-require-handler-patch-" + version.getValue()), version.getKey());
            dynamicModules.onStop();
            assertEquals(List.of("wrm-require-handler-patch-v3"), patches(runner), version.getKey());
        }
    }

    private static PluginAccessor accessor(String webResourceRestVersion, Plugin runner)
    {
        // The stub reports only two enabled plug-ins: the web-resource REST plug-in at the given
        // version, and the runner.
        Plugin webResourceRest = new StaticPlugin("com.atlassian.plugins.atlassian-plugins-webresource-rest",
                new PluginInformation(webResourceRestVersion));
        return new PluginAccessor()
        {
            @Override
            public Collection<Plugin> getEnabledPlugins()
            {
                return List.of(webResourceRest, runner);
            }

            @Override
            public Plugin getPlugin(String key)
            {
                // Any key other than the runner's answers the REST plug-in, so getPlugin never
                // returns null here.
                return key.equals(runner.getKey()) ? runner : webResourceRest;
            }
        };
    }

    private static List<String> patches(LoadedPlugin plugin)
    {
        // Keys of the plug-in's web-resource modules that start with wrm-require-handler-patch, in
        // module order.
        return plugin.modules("web-resource").stream().map(module -> module.getAttribute("key"))
                .filter(key -> key.startsWith("wrm-require-handler-patch")).collect(Collectors.toList());
    }

    private static List<String> testLinks(String page)
    {
        // Splits the page on the link prefix. skip(1) drops the text before the first link, and
        // each remaining piece's href ends at its first quote.
        return List.of(page.split("<a class=\"test-link\" href=\"")).stream().skip(1)
                .map(link -> link.substring(0, link.indexOf('"'))).collect(Collectors.toList());
    }

    private static void add(JarOutputStream jar, String name, String content) throws Exception
    {
        jar.putNextEntry(new JarEntry(name));
        jar.write(content.getBytes(StandardCharsets.UTF_8));
        jar.closeEntry();
    }

    private static HttpResponse<String> get(String path) throws Exception
    {
        // The base URL includes /ctx, which is removed because the paths passed in already carry
        // it; a new client is made for every request.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl().replace("/ctx", "") + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
