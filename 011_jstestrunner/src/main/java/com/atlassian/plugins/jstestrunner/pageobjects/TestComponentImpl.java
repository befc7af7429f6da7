/*
 * Parses a test run URL into its framework, plugin and test file parts.
 */
package com.atlassian.plugins.jstestrunner.pageobjects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestComponentImpl implements TestComponent {

    /**
     * Example: .../jstest/run/qunit/my.plugin/tests/a.js gives qunit, my.plugin and tests/a.js;
     * the last group runs to the end, so slashes and any query string stay in the test file.
     */
    private static Pattern URL_PATTERN = Pattern.compile(".*/jstest/run/(.+?)/(.+?)/(.+)$");
    private final String framework;
    private final String plugin;
    private final String testFile;

    public static TestComponent createFromUrl(String url) {
        Matcher matcher = URL_PATTERN.matcher(url);
        if(!matcher.find()) {
            throw new IllegalArgumentException("could not parse url " + url);
        }
        return new  TestComponentImpl(matcher.group(1), matcher.group(2),  matcher.group(3));
    }

    private TestComponentImpl(String framework, String plugin, String testFile) {
        this.framework = framework;
        this.plugin = plugin;
        this.testFile = testFile;
    }

    @Override
    public String getFramework() {
        return framework;
    }

    @Override
    public String getPlugin() {
        return plugin;
    }

    @Override
    public String getTestFile() {
        return testFile;
    }
}
