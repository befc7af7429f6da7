/*
 * Callback that receives items one at a time, such as each TestResult.
 */
package com.atlassian.plugins.jstestrunner.pageobjects;

@FunctionalInterface
public interface ForEachProcessor<T>
{
	void apply(T args);
}
