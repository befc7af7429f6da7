/*
 * Identifies one test by framework, plugin and test file path.
 */
package com.atlassian.plugins.jstestrunner.pageobjects;

public interface TestComponent {

    String getFramework();
    String getPlugin();
    String getTestFile();
}
