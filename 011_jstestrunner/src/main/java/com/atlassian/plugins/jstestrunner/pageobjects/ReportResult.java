/*
 * Pairs a JUnit report string with optional coverage JSON; coverage is null when it was not
 * requested or when reading the page failed.
 */
package com.atlassian.plugins.jstestrunner.pageobjects;

public class ReportResult
{
	private final String report;

	private final String coverage;

	public ReportResult(final String report)
	{
		this.report = report;
		this.coverage = null;
	}

	public ReportResult(final String report, final String coverage)
	{
		this.report = report;
		this.coverage = coverage;
	}

	public String getReport()
	{
		return report;
	}

	public String getCoverage()
	{
		return coverage;
	}
}
