/*
 * Page object for the test overview at /jstest/, which lists each test as an a.test-link element.
 * getTests turns those links into TestComponent values, and the runTests overloads open one
 * results page per test in turn and read its report. The PageBinder and element finder are
 * injected when the page is bound, so an instance must come from the binder before any method is
 * called.
 */
package com.atlassian.plugins.jstestrunner.pageobjects;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.hamcrest.Matcher;
import org.openqa.selenium.By;

public class AllTestsPage implements Page
{
	@Inject
	@javax.inject.Inject
	private PageBinder pageBinder;

	@Inject
	@javax.inject.Inject
	private PageElementFinder elementFinder;

	@Override
	public String getUrl()
	{
		return "/jstest/";
	}

	/**
	 * Runs every listed test that the matcher accepts, without translations or coverage.
	 */
	public List<TestResult> runTests(final Matcher<TestComponent> matcher)
	{
		return runTests(getTests(matcher), false);
	}

	public List<TestResult> runTests(@Nonnull final Collection<? extends TestComponent> tests, final boolean translations)
	{
		return runTests(tests, translations, false);
	}

	/**
	 * Results come back in the order of the collection, and the whole list is held until the last
	 * test finishes.
	 */
	public List<TestResult> runTests(@Nonnull final Collection<? extends TestComponent> tests, final boolean translations, final boolean coverage)
	{
		return tests.stream()
				.map(testComponent -> {
					ReportResult reportResult = pageBinder
							.navigateToAndBind(PluginResultsPage.class, testComponent, translations)
							.getResult(coverage);
					return new TestResult(testComponent, reportResult.getReport(), reportResult.getCoverage());
				})
				.collect(Collectors.toList());
	}

	/**
	 * Because the stream is sequential and lazy, each result is passed to the processor before the
	 * next test page is opened.
	 */
	public void runTests(@Nonnull final Collection<? extends TestComponent> tests, final boolean translations,
			final boolean coverage, final ForEachProcessor<TestResult> processor)
	{
		tests.stream()
				.map(testComponent -> {
					ReportResult reportResult = pageBinder
							.navigateToAndBind(PluginResultsPage.class, testComponent, translations)
							.getResult(coverage);
					return new TestResult(testComponent, reportResult.getReport(), reportResult.getCoverage());
				})
				.forEach(processor::apply);
	}

    /**
     * Hrefs are sorted as strings, so run order follows the URL rather than the page order; links
     * without an href are dropped, and one href that does not parse makes createFromUrl throw and
     * aborts the whole call.
     */
    @Nonnull
    public List<TestComponent> getTests(@Nonnull Matcher<TestComponent> matcher) {
        return elementFinder.findAll(By.cssSelector("a.test-link")).stream()
                .map(link -> link.getAttribute("href"))
                .filter(Objects::nonNull)
                .sorted()
                .map(TestComponentImpl::createFromUrl)
                .filter(matcher::matches)
                .collect(Collectors.toList());
    }
}
