/*
 * Holds one test's report and optional coverage and writes them to disk, naming the files from the
 * plugin and test file.
 */
package com.atlassian.plugins.jstestrunner.pageobjects;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

public class TestResult
{
	private final TestComponent component;
	private final String result;
	private final String coverage;


	/**
	 *
	 * @param component Test component
	 * @param result String in XML format
	 */
	public TestResult(final TestComponent component, final String result)
	{
		this.component = component;
		this.result = result;
		this.coverage = null;
	}

	/**
	 *
	 * @param component Test component
	 * @param result String in XML format
	 * @param coverage String in JSON format
	 */
	public TestResult(final TestComponent component, final String result, final String coverage)
	{
		this.component = component;
		this.result = result;
		this.coverage = coverage;
	}

	public TestComponent getComponent()
	{
		return component;
	}

	public String getResult()
	{
		return result;
	}

	public String getCoverage()
	{
		return coverage;
	}

	public void writeTo(final File outdir)
	{
		writeTo(outdir, null);
	}

	/**
	 * The XML report is written first; the coverage file follows only when coverage is non-null,
	 * and it gets no extension.
	 */
	public void writeTo(final File outdir, final File coverageDir)
	{
		String testFile = component.getTestFile();

		String fileName = prepareTestFileName(testFile);
		fileName = normalizeNonStandardCharacters(fileName);

		// Example: plugin my.plugin and file tests/a.js give TEST-my.plugin-tests/a.js, then
		// TEST_my_plugin_tests_a_js.xml, since every character other than letters and digits,
		// hyphens included, becomes an underscore.
		File file = new File(outdir, fileName + ".xml");
		writeFile(result, file, "Could not write JUnit result file");

		if(coverage != null)
		{
			String coverageFileName = prepareTestFileName(testFile) + "-coverage";
			coverageFileName = normalizeNonStandardCharacters(coverageFileName);

			File coverageFile = new File(coverageDir, coverageFileName);
			writeFile(coverage, coverageFile, "Could not write JUnit coverage result file");
		}
	}

	/**
	 * A null test file leaves just TEST- followed by the plugin.
	 */
	private String prepareTestFileName(final String testFile)
	{
		return "TEST-" + component.getPlugin() + (testFile == null ? "" : ("-" + testFile));
	}

	/**
	 * Creates or overwrites the file with the string plus a trailing line separator in UTF-8; an
	 * IOException is rethrown unchecked with the given message.
	 */
	private void writeFile(final String result, final File file, final String message)
	{
		try
		{
			Files.write(
					file.toPath(),
					Collections.singleton(result),
					StandardCharsets.UTF_8,
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING,
					StandardOpenOption.WRITE);
		}
		catch (IOException e)
		{
			throw new RuntimeException(message, e);
		}
	}

	private static String normalizeNonStandardCharacters(final String fileName)
	{
		return fileName.replaceAll("[^a-zA-Z0-9]", "_");
	}
}
