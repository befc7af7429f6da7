/*
 * Waits for a test page to show its pass or fail summary, then pulls the JUnit report, and
 * optionally the coverage data, out of the page's JavaScript globals into a ReportResult.
 */
package com.atlassian.plugins.jstestrunner.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.hamcrest.core.Is;
import org.openqa.selenium.By;

public class ReportComponent
{
	private final PageElementFinder elementFinder;
	private final Timeouts timeouts;

	public ReportComponent(PageElementFinder elementFinder, Timeouts timeouts)
	{
		this.elementFinder = elementFinder;
		this.timeouts = timeouts;
	}

	public String getResult()
	{
		return getReportResult(false).getReport();
	}

    /**
     * Any exception, whether a timeout, a non-string return or a JSON failure, is caught and its
     * message returned as the report with no coverage, so the caller gets a result that may not be
     * XML instead of an exception.
     */
    public ReportResult getReportResult(final boolean withCoverage)
	{
		final PageElement errorElement = elementFinder.find(By.cssSelector(".jstestrunner-summary .aui-lozenge-error"));
		final PageElement successElement = elementFinder.find(By.cssSelector(".jstestrunner-summary .aui-lozenge-success"));

		try
		{
			// Either lozenge becoming visible means the run has finished; the wait lasts up to the
			// slow page load timeout.
			Poller.waitUntil(
					Conditions.or(new TimedQuery[]{errorElement.timed().isVisible(), successElement.timed().isVisible()}),
					Is.is(true),
					Poller.by(timeouts.timeoutFor(TimeoutType.SLOW_PAGE_LOAD))
			);

			String junitReport = (String) elementFinder.find(By.cssSelector("body")).javascript()
										 .execute("return window.Reporter.jUnitReport();");

			if(withCoverage) {
				// The coverage object comes back through Selenium as Java maps and lists, and
				// Jackson turns it back into a JSON string.
				ObjectMapper mapper = new ObjectMapper();
				String coverageReport = mapper.writeValueAsString(elementFinder.find(By.cssSelector("body")).javascript()
										 .execute("return window.__coverage__;"));
				return new ReportResult(junitReport, coverageReport);
			}
			else {
				return new ReportResult(junitReport);
			}
		}
		catch (Exception e) {
			return new ReportResult(e.getMessage());
		}
	}

}
