/*
 * Pairs a sender with an event count and sorts arrays of these pairs in place, by sender name or
 * by count, in either direction. The public sort builds a private comparator from the two enums,
 * defaulting to sender and ascending.
 */
package com.mitebex.apex.model.reports;

import java.util.Arrays;
import java.util.Comparator;

public class EventCountBySender {
    private String sender;
    private int count;

    public static enum SortType {
        Sender,
        Counter;
    }

    public static enum SortOrder {
        Ascending,
        Descending;
    }

    public EventCountBySender(String sender, Long count) {
        this.sender = sender;
        // A null count becomes 0, and a long count is narrowed to int.
        this.count = count != null ? count.intValue() : 0;
    }

    public String getSender() {
        return sender;
    }


    public int getCount() {
        return count;
    }

    private static class SortComparator implements Comparator<EventCountBySender> {
        private SortType sortType = SortType.Sender;
        private SortOrder sortOrder = SortOrder.Ascending;

        public SortComparator(SortType sortType, SortOrder sortOrder) {
            this.sortType = sortType;
            this.sortOrder = sortOrder;
        }

        public int compare(EventCountBySender n1, EventCountBySender n2) {
            // A null sender on either side makes the pair compare equal whatever the sort type, so
            // such rows are not ordered even when sorting by count.
            if (n1.getSender() == null || n2.getSender() == null) {
                return 0;
            }
            if (sortType == SortType.Sender) {
                return n1.getSender().compareToIgnoreCase(n2.getSender()) * (sortOrder == SortOrder.Ascending ? 1 : -1);
            } else if (sortType == SortType.Counter) {
                // Descending flips the sign: counts 3 and 5 give -1 ascending and 1 descending,
                // which puts 5 first.
                return Integer.compare(n1.getCount(), n2.getCount()) *
                        (sortOrder == SortOrder.Ascending ? 1 : -1);
            }

            return 0;
        }
    }

    public static EventCountBySender[] sort(EventCountBySender[] items, SortType sortType, SortOrder sortOrder){
		// Sorts the caller's array in place and returns that same array; a null array returns
		// null.
		if (items == null) {
            return null;
        }
		Arrays.sort(items, new SortComparator(sortType == null ? SortType.Sender : sortType, sortOrder == null ? SortOrder.Ascending : sortOrder));

		return items;
	}

}
