/*
 * Page object for one test's run page; its URL encodes the framework, plugin, test file and
 * translations flag, and reading the result is handed to ReportComponent.
 */
package com.atlassian.plugins.jstestrunner.pageobjects;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginResultsPage implements Page
{
	private static final Logger LOG = LoggerFactory.getLogger(PluginResultsPage.class);

	@Inject
	@javax.inject.Inject
	private PageElementFinder elementFinder;
	@Inject
	@javax.inject.Inject
	private Timeouts timeouts;

	private final TestComponent test;
	private final boolean translations;

	public static PluginResultsPage goToTest(PageBinder pageBinder, TestComponent test)
	{
		return pageBinder.navigateToAndBind(PluginResultsPage.class, test);
	}

	/**
	 * Logging getUrl here works before injection because it reads only the two final fields set
	 * just above.
	 */
	public PluginResultsPage(TestComponent test, final boolean translations)
	{
		this.test = test;
		this.translations = translations;
		LOG.info("Loading page {}", getUrl());
	}

	public PluginResultsPage(TestComponent test)
	{
		this(test, false);
	}

	/**
	 * Both getResult forms use the injected finder and timeouts, so they need a bound page; a new
	 * ReportComponent is built on each call.
	 */
	public String getResult()
	{
		return new ReportComponent(elementFinder, timeouts).getResult();
	}

	public ReportResult getResult(final boolean coverage)
	{
		return new ReportComponent(elementFinder, timeouts).getReportResult(coverage);
	}

	/**
	 * Example: framework qunit, plugin my.plugin, file a.js and translations false give
	 * /jstest/run/qunit/my.plugin/a.js?catch=true&progressive=false&translations=false.
	 */
	@Override
	public String getUrl()
	{
		return "/jstest/run/" +
			   test.getFramework() +
			   "/" +
			   test.getPlugin() +
			   "/" +
			   test.getTestFile() +
			   "?catch=true&progressive=false&translations=" +
			   translations;
	}
}
