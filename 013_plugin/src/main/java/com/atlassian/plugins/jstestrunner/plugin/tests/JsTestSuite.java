package com.atlassian.plugins.jstestrunner.plugin.tests;

import java.util.List;

/**
 * The JS tests of one plugin, named after the plugin's key. The list is the caller's, so a page can sort it in
 * place.
 */
public class JsTestSuite {
    private final String name;
    private final List<JsTest> tests;

    public JsTestSuite(String name, List<JsTest> tests) {
        this.name = name;
        this.tests = tests;
    }

    public String getName() {
        return name;
    }

    public List<JsTest> getTests() {
        return tests;
    }
}
