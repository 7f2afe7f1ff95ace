/*
 * Holds one report page as a mutable bean. items starts as an empty list, so getItems returns null
 * only if it was set to null. The two totals are stored as given and are not derived from items;
 * PageUtility reads the item total and the page's item count.
 */
package com.mitebex.apex.web.reports.alerts;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an alert report: the alerts on the page and the totals of the whole report. The
 * items are alerts, and on the last pages of an active alert report also notifications of the
 * older notification tables, so the list is not typed.
 */
@SuppressWarnings("rawtypes")
public class AlertPage {
	private List items = new ArrayList();
	private int totalNumberOfItems;
	private int totalNumberOfPages;

	public List getItems() {
		return items;
	}

	public void setItems(List items) {
		this.items = items;
	}

	public int getTotalNumberOfItems() {
		return totalNumberOfItems;
	}

	public void setTotalNumberOfItems(int totalNumberOfItems) {
		this.totalNumberOfItems = totalNumberOfItems;
	}

	public int getTotalNumberOfPages() {
		return totalNumberOfPages;
	}

	public void setTotalNumberOfPages(int totalNumberOfPages) {
		this.totalNumberOfPages = totalNumberOfPages;
	}
}
