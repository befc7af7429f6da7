/*
 * Drives a JavaScript test run from the caller's side. find binds the overview page and selects
 * tests with a matcher built from the static factories; run binds the page again, creates the
 * output directory and passes each TestResult to a writer that saves it. Results go to outdir as
 * XML files, with coverage JSON under outdir/.nyc_output when requested. The translations field is
 * read only by the deprecated run(matcher); the other run methods take the flag as an argument.
 */
package com.atlassian.plugins.jstestrunner.runner;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.plugins.jstestrunner.pageobjects.AllTestsPage;
import com.atlassian.plugins.jstestrunner.pageobjects.ForEachProcessor;
import com.atlassian.plugins.jstestrunner.pageobjects.TestComponent;
import com.atlassian.plugins.jstestrunner.pageobjects.TestResult;
import com.atlassian.plugins.jstestrunner.runner.matchers.TestComponentMatcher;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.hamcrest.Matcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSTestRunner
{
	private static final Logger LOG = LoggerFactory.getLogger(JSTestRunner.class);


	/**
	 * Each factory pairs a string matcher with one TestComponent getter, so filePath, framework
	 * and plugin each select on their own field.
	 */
	public static Matcher<TestComponent> filePath(final Matcher<String> matcher)
	{
		return new TestComponentMatcher(matcher, TestComponent::getTestFile);
	}

	public static Matcher<TestComponent> framework(final Matcher<String> matcher)
	{
		return new TestComponentMatcher(matcher, TestComponent::getFramework);
	}

	public static Matcher<TestComponent> plugin(final Matcher<String> matcher)
	{
		return new TestComponentMatcher(matcher, TestComponent::getPlugin);
	}

	private final File outdir;
	private final PageBinder pageBinder;
	private final boolean translations;

	@Deprecated
	public JSTestRunner(final File outdir, PageBinder pageBinder, final boolean translations)
	{
		this.outdir = outdir;
		this.pageBinder = pageBinder;
		this.translations = translations;
	}

	public JSTestRunner(final File outdir, PageBinder pageBinder)
	{
		this(outdir, pageBinder, false);
	}

	@Nonnull
	public List<TestComponent> find(@Nonnull final Matcher<TestComponent> matcher)
	{
		AllTestsPage overviewPage = pageBinder.navigateToAndBind(AllTestsPage.class);
		return overviewPage.getTests(matcher);
	}

	public void run(Collection<? extends TestComponent> tests, boolean translations) {
		run(tests, translations, false);
	}

	/**
	 * Directories are created before any test page is opened, so a failure to create one throws
	 * before the first test runs.
	 */
	public void run(Collection<? extends TestComponent> tests, boolean translations, boolean coverage)
	{
		AllTestsPage overviewPage = pageBinder.navigateToAndBind(AllTestsPage.class);

		LOG.info("Recording JSTest results to {}", outdir);
		lazyCreateDirectory(outdir);

		ForEachProcessor<TestResult> writer = createWriter(coverage);

		overviewPage.runTests(tests, translations, coverage, writer);
	}

	/**
	 * With coverage, the .nyc_output directory is created once here, e.g. target/js gives
	 * target/js/.nyc_output, and each result writes its coverage there.
	 */
	ForEachProcessor<TestResult> createWriter(final boolean coverage)
	{
		if (coverage)
		{
			Path coveragePath = outdir.toPath().resolve(".nyc_output");

			LOG.info("Recording JSTest coverage info to {}", coveragePath);

			File coverageDir = coveragePath.toFile();
			lazyCreateDirectory(coverageDir);

			return result -> result.writeTo(outdir, coverageDir);
		} else
		{
			return result -> result.writeTo(outdir);
		}
	}

	/**
	 * Only a missing path is created; mkdirs returning false throws.
	 */
	private void lazyCreateDirectory(final File directory)
	{
		if (!directory.exists())
		{
			boolean result = directory.mkdirs();
			if (!result)
			{
				throw new RuntimeException("Could not create output directory: " + directory);
			}
		}
	}


	/**
	 * @param matcher matcher
	 */
	@Deprecated
	public void run(final Matcher<TestComponent> matcher)
	{
		List<TestComponent> tests = find(matcher);
		run(tests, translations);
	}
}
