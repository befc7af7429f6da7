package com.atlassian.plugins.jstestrunner.plugin.tests;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.elements.ResourceDescriptor;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Spliterator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * Component that locates test suites within plugins.
 *
 */

public class JsTestFinder {

    private final PluginAccessor pluginAccessor;

    /**
     * Matching is exact and case-sensitive, so "QUnit" or a null type is not recognised.
     */
    private static final ArrayList<String> FRAMEWORKS = new ArrayList<>(Arrays.asList("qunit", "jasmine", "mocha"));


    @Inject
    public JsTestFinder(final PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Obtain all of the JS test suites contained within all enabled plugins.
     *
     * @return the JS test suites in all enabled plugins
     * @throws IOException for now
     */
    public List<JsTestSuite> findTestsInAllPlugins() throws IOException {
        final List<JsTestSuite> results = new ArrayList<>();
        // Each plugin is looked up again by key inside findTestsInPlugin. Plugins yielding no
        // tests get no suite.
        for (final Plugin plugin : pluginAccessor.getEnabledPlugins()) {
            final List<JsTest> tests = findTestsInPlugin(plugin.getKey());
            if (!tests.isEmpty()) {
                results.add(new JsTestSuite(plugin.getKey(), tests));
            }
        }

        return results;
    }

    /**
     * Obtain all of the JS tests contained within a plugin. Tests will be
     * returned sorted by name.
     *
     * @param pluginName the plugin to find tests for
     * @return a list of the JS tests in a plugin
     * @throws IOException for now
     */
    public List<JsTest> findTestsInPlugin(final String pluginName) throws IOException {
        // An unknown key or a plugin without resource descriptors gives an empty list rather than
        // an exception.
        final Plugin plugin = pluginAccessor.getPlugin(pluginName);
        if (plugin != null) {
            List<ResourceDescriptor> resourceDescriptors = plugin.getResourceDescriptors();

            if (resourceDescriptors != null && !resourceDescriptors.isEmpty()) {
                return findTestsInResourceDescriptors(resourceDescriptors);
            }
        }
        return new ArrayList<>();
    }

    private List<JsTest> findTestsInResourceDescriptors(final @Nonnull List<ResourceDescriptor> input) {
        final Spliterator<ResourceDescriptor> resourceDescriptors = input.spliterator();

        // Only descriptors whose type is a known framework become tests. A missing "source"
        // parameter gives webStatic false, since equalsIgnoreCase(null) is false. Sorting by name
        // needs every matching descriptor to have a non-null name, or the comparator throws
        // NullPointerException.
        return StreamSupport.stream(resourceDescriptors, false)
                .filter(resourceDescriptor -> isValidFramework(resourceDescriptor.getType()))
                .map(r -> new JsTest(
                        r.getName(),
                        r.getType(),
                        "webContextStatic".equalsIgnoreCase(r.getParameter("source"))
                ))
                .sorted(Comparator.comparing(JsTest::getName))
                .collect(Collectors.toList());
    }

    public boolean isValidFramework(final String framework) {
        return FRAMEWORKS.contains(framework);
    }
}
