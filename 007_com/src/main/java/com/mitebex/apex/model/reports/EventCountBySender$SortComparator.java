/*
 * Orders EventCountBySender entries by sender name, ignoring case, or by count, in the direction
 * chosen at construction; any other sort type leaves every pair equal.
 */
package com.mitebex.apex.model.reports;

import java.util.Comparator;

class EventCountBySender$SortComparator implements Comparator<EventCountBySender> {

	public EventCountBySender$SortComparator(EventCountBySender$SortType sortType, EventCountBySender$SortOrder sortOrder) {
		this.sortType = sortType;
		this.sortOrder = sortOrder;
	}
	
	private EventCountBySender$SortType sortType = EventCountBySender$SortType.Sender;
	private EventCountBySender$SortOrder sortOrder = EventCountBySender$SortOrder.Ascending;
	
	public int compare(EventCountBySender first, EventCountBySender second) {
		int result = 0;
		// Any entry with a null sender compares equal to everything, even when sorting by count.
		if (first.getSender() == null || second.getSender() == null) {
			return 0;
		}
		if (this.sortType == EventCountBySender$SortType.Sender) {
			result = first.getSender().compareToIgnoreCase(second.getSender());
			// Descending negates the result: senders "b" and "A" give a positive result ascending
			// and a negative one descending.
			result *= (this.sortOrder == EventCountBySender$SortOrder.Ascending) ? 1 : -1;
		} else if (this.sortType == EventCountBySender$SortType.Counter) {
			result = new Integer(first.getCount()).compareTo(second.getCount());
			result *= (this.sortOrder == EventCountBySender$SortOrder.Ascending) ? 1 : -1; 
		}
		return result;
	}
}
