/*
 * Finds JavaScript tests declared as plugin resources and groups them by plugin.
 * findTestsInAllPlugins passes each enabled plugin's key to findTestsInPlugin, which looks the
 * plugin up again and hands its resource descriptors to findTestsInResourceDescriptors. That
 * method keeps descriptors whose type is a supported framework, turns each into a JsTest and sorts
 * the tests by name.
 */
package com.atlassian.plugins.jstestrunner.plugin.tests;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Spliterator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

public class JsTestFinder {
    /**
     * Supported framework type strings; matching is exact and case-sensitive through
     * List.contains.
     */
    private static final ArrayList<String> FRAMEWORKS;
    private final PluginAccessor pluginAccessor;

    static {
        FRAMEWORKS = Lists.newArrayList("qunit", "jasmine", "mocha");
    }

    public JsTestFinder(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public List<JsTestSuite> findTestsInAllPlugins() throws IOException {
        final List<JsTestSuite> results = Lists.newArrayList();

        for (Plugin plugin : pluginAccessor.getEnabledPlugins()) {
            final List<JsTest> tests = findTestsInPlugin(plugin.getKey());
            // Plugins with no matching tests are left out, so every returned suite holds at least
            // one test.
            if (!tests.isEmpty()) {
                results.add(new JsTestSuite(plugin.getKey(), tests));
            }
        }

        return results;
    }

    /**
     * Returns a new empty list when no plugin has this key or the plugin has no resource
     * descriptors.
     */
    public List<JsTest> findTestsInPlugin(String pluginName) throws IOException {
        final Plugin plugin = pluginAccessor.getPlugin(pluginName);

        if (null != plugin) {
            final List<ResourceDescriptor> resourceDescriptors = plugin.getResourceDescriptors();

            if (resourceDescriptors != null && !resourceDescriptors.isEmpty()) {
                return findTestsInResourceDescriptors(resourceDescriptors);
            }
        }

        return Lists.newArrayList();
    }

    private List<JsTest> findTestsInResourceDescriptors(@Nonnull List<ResourceDescriptor> input) {
        final Spliterator<ResourceDescriptor> resourceDescriptors = input.spliterator();

        // Example: descriptors "b" (mocha), "a" (css) and "c" (qunit) give tests "b" and "c", in
        // that order.
        return StreamSupport.stream(resourceDescriptors, false)
                .filter(resourceDescriptor -> isValidFramework(resourceDescriptor.getType()))
                .map(r -> new JsTest(r.getName(), r.getType()))
                .sorted(Comparator.comparing(JsTest::getName))
                .collect(Collectors.toList());
    }

    /**
     * A null type gives false, since the list holds no null.
     */
    public boolean isValidFramework(String framework) {
        return FRAMEWORKS.contains(framework);
    }
}
