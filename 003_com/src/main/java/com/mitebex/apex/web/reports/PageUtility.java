/*
 * Works out, for one report page, which slice of the second source fills the space after the first
 * source's rows. getAdjustData returns the start and the count in a PageAdjustData.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.web.reports.alerts.AlertPage;

/**
 * Places the rows of a second source after the rows of a page's first source: the report lists
 * all rows of the first source (the page's total) before any row of the second.
 */
public class PageUtility<T> {

	/** Where the rows of the second source on a page start, and how many fit on it. */
	public class PageAdjustData {
		public int firstRecord;
		public int size;
	}

	/**
	 * The second source's rows for one-based page pageNumber: they start where the page starts,
	 * less the first source's total, and fill the slots the page's own items leave.
	 */
	public PageAdjustData getAdjustData(AlertPage page, int pageNumber, int pageSize) {
		PageAdjustData data = new PageAdjustData();
		// Example: with pageSize 10 and a total of 23, page 3 holding 3 items gives start 0 and
		// size 7; page 4 holding 0 items gives start 7 and size 10.
		data.firstRecord = Math.max(0, (pageNumber - 1) * pageSize - page.getTotalNumberOfItems());
		data.size = pageSize - page.getItems().size();
		return data;
	}
}
