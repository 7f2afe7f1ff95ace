package com.mitebex.apex.web.reports;

import com.mitebex.apex.web.reports.alerts.AlertPage;

/**
 * Helps fill a report page from two sources read one after the other: when the first source
 * ends on a page, the rest of the page comes from the second source.
 *
 * @param <T> the type of the report items
 */
public class PageUtility<T> {

	/**
	 * Where to start reading the second source (a zero-based record index) and how many records
	 * of it fit on the page.
	 */
	public class PageAdjustData {
		public int firstRecord;
		public int size;
	}

	/**
	 * For a page (one-based pageNumber) that holds fewer than pageSize items of the first source:
	 * the second source's records that fill it. The page's total is the first source's total.
	 */
	public PageAdjustData getAdjustData(AlertPage page, int pageNumber, int pageSize) {
		PageAdjustData data = new PageAdjustData();
		int pageStart = (pageNumber - 1) * pageSize;
		data.firstRecord = Math.max(0, pageStart - page.getTotalNumberOfItems());
		data.size = Math.max(0, pageSize - page.getItems().size());
		return data;
	}
}
