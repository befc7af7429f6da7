/*
 * Holds one test's name, type and web-static flag as an immutable value, with equality and hashing
 * both based on all three fields so that tests can be compared or used as keys.
 */
package com.atlassian.plugins.jstestrunner.plugin.tests;

import java.util.Objects;

/**
 * Container for the data about the test including name, type and
 * whether it is served as a web context static resource.
 *
 */
public class JsTest {
    private final String name;
    private final String type;
    private final boolean webStatic;

    public JsTest(String name, String type, boolean webStatic) {
        this.name = name;
        this.type = type;
        this.webStatic = webStatic;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public boolean isWebStatic() {
        return webStatic;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
        { return true; }
        // Comparing exact classes means an instance of a subclass never equals a plain JsTest,
        // even with the same fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final JsTest jsTest = (JsTest) o;
        // Objects.equals lets a null name or type match another null.
        return webStatic == jsTest.webStatic
                && Objects.equals(name, jsTest.name)
                && Objects.equals(type, jsTest.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, webStatic);
    }
}
