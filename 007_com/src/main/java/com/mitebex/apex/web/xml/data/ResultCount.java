/*
 * Keeps two counters that start at zero. The setters replace a count rather than add to it, so
 * callers hold the running totals.
 */
package com.mitebex.apex.web.xml.data;

/**
 * Counts the rows of one import pass that succeeded and that failed.
 */
public class ResultCount {
	private int successes;
	private int failures;

	public int getSuccesses() {
		return successes;
	}

	public void setSuccesses(int successes) {
		this.successes = successes;
	}

	public int getFailures() {
		return failures;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}
}
