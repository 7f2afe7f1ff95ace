/*
 * Holds a subscription's name and send count, plus an optional per-protocol breakdown set
 * afterwards, and sorts arrays of these rows by name or count.
 */
package com.mitebex.apex.model.reports;

import java.util.Arrays;
import java.util.Comparator;

public class SendCountBySubscription {

	public enum SortType {
		Name, Counter;
	}

	public enum SortOrder {
		Ascending, Descending;
	}

	private static class SortComparator implements Comparator<SendCountBySubscription> {

		private SortType sortType = SortType.Name;
		private SortOrder sortOrder = SortOrder.Ascending;

		public SortComparator(SortType sortType, SortOrder sortOrder) {

			this.sortType = sortType;
			this.sortOrder = sortOrder;
		}

		/**
		 * Descending multiplies the comparison by -1. For Counter, 4 against 9 gives -1 ascending
		 * and 1 descending, so in descending order the larger count comes first.
		 */
		public int compare(SendCountBySubscription n1, SendCountBySubscription n2) {

			if (this.sortType == SortType.Name) {
				return n1.getName().compareToIgnoreCase(n2.getName()) * (this.sortOrder == SortOrder.Ascending ? 1 : -1);
			} else if (this.sortType == SortType.Counter) {
				return Integer.compare(n1.getCount(), n2.getCount()) * (this.sortOrder == SortOrder.Ascending ? 1 : -1);
			} else {

				return 0;
			}
		}
	}

	private String name;
	private int count;
	/**
	 * Stays null until setSendCountByProtocol is called; the constructor does not set it, and
	 * toString leaves it out.
	 */
	private SendCountByProtocol[] sendCountByProtocol;

	public SendCountBySubscription(String name, Long count) {

		this.name = name;
		// A null count becomes 0, and values beyond the int range wrap through intValue.
		this.count = count == null ? 0 : count.intValue();
	}

	public String getName() {
		return this.name;
	}

	public int getCount() {
		return this.count;
	}

	public SendCountByProtocol[] getSendCountByProtocol() {
		return this.sendCountByProtocol;
	}

	public void setSendCountByProtocol(SendCountByProtocol[] sendCountByProtocol) {
		this.sendCountByProtocol = sendCountByProtocol;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("Name = ");
		sb.append(this.name);
		sb.append(", Count = ");
		sb.append(this.count);
		return sb.toString();
	}

	/**
	 * Sorts in place and returns the same array, using Name and Ascending when either argument is
	 * null; a null array returns null.
	 */
	public static SendCountBySubscription[] sort(SendCountBySubscription[] items, SortType sortType, SortOrder sortOrder) {

		if (items == null) {
			return null;
		}

		Arrays.sort(items, new SortComparator(sortType == null ? SortType.Name : sortType, sortOrder == null ? SortOrder.Ascending : sortOrder));
		return items;
	}
}
