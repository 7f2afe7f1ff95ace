/*
 * Holds a subscription name, its send count and an optional per-protocol breakdown, and sorts
 * arrays of these rows. The static sort fills in Name and Ascending for any missing option, hands
 * them to SortComparator and sorts the caller's array in place, returning that same array. The
 * comparator gets descending order by multiplying the ascending result by -1.
 */
package com.mitebex.apex.model.reports;

import java.util.Arrays;
import java.util.Comparator;

public class SendCountBySubscription {

    public enum SortType {
		Name, Counter
	}

	public enum SortOrder {
		Ascending, Descending
	}

	static class SortComparator implements Comparator<SendCountBySubscription> {

		private SortType sortType = SortType.Name;
		private SortOrder sortOrder = SortOrder.Ascending;

		public SortComparator(SortType sortType, SortOrder sortOrder) {
			this.sortType = sortType;
			this.sortOrder = sortOrder;
		}

		public int compare(SendCountBySubscription o1, SendCountBySubscription o2) {
			
			int result = 0;
			
			if (sortType == SortType.Name) {
				result = o1.getName().compareToIgnoreCase(o2.getName()) * (sortOrder == SortOrder.Ascending ? 1 : -1);
			}
			else if (sortType == SortType.Counter) {
				// Counts are compared as decimal text, not as numbers, so ascending puts 10 before
				// 9 because '1' sorts before '9'.
				result = String.valueOf(o1.getCount()).compareToIgnoreCase(String.valueOf(o2.getCount())) * (sortOrder == SortOrder.Ascending ? 1 : -1);
			}

			return result;
		}

	}

	private String name;
    private int count;
    private SendCountByProtocol[] sendCountByProtocol;
    
    public SendCountBySubscription(String name, Long count) {
        this.name = name;
        // A null count becomes 0, and a value outside the int range wraps, because intValue keeps
        // only its low 32 bits.
        this.count = count == null ? 0 : count.intValue();
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }

	public SendCountByProtocol[] getSendCountByProtocol() {
		return sendCountByProtocol;
	}

	public void setSendCountByProtocol(SendCountByProtocol[] sendCountByProtocol) {
		this.sendCountByProtocol = sendCountByProtocol;
	}

    @Override
    public String toString() {
        return new StringBuilder().append(this.name).append("").append(this.count).toString();
    }
    
    public static SendCountBySubscription[] sort(SendCountBySubscription[] input, SortType sortType, SortOrder sortOrder) {
		if (input == null) {
			return null;
		}

		// Default to Name and Ascending
		if (sortType == null) {
			sortType = SortType.Name;
		}
		if (sortOrder == null) {
			sortOrder = SortOrder.Ascending;
		}

		// Arrays.sort on objects is stable, so rows that compare equal keep their input order.
		Arrays.sort(input, new SortComparator(sortType, sortOrder));

		return input;
	}    
}
