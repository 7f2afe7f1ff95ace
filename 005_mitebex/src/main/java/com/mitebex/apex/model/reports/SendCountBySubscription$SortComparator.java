/*
 * Orders SendCountBySubscription entries by case-insensitive name or by count, reversing the
 * result for any order other than Ascending.
 */
package com.mitebex.apex.model.reports;

import java.util.Comparator;

class SendCountBySubscription$SortComparator implements Comparator<SendCountBySubscription>
{
	private SendCountBySubscription$SortType sortType = SendCountBySubscription$SortType.Name;
	private SendCountBySubscription$SortOrder sortOrder = SendCountBySubscription$SortOrder.Ascending;
	
	/**
	 * Passed values replace the field defaults, so a null type matches neither branch in compare.
	 */
	public SendCountBySubscription$SortComparator(SendCountBySubscription$SortType sortType, SendCountBySubscription$SortOrder sortOrder)
	{
		this.sortType = sortType;
		this.sortOrder = sortOrder;
	}
	
	@Override
	public int compare(SendCountBySubscription first, SendCountBySubscription second)
	{
		if (sortType == SendCountBySubscription$SortType.Name)
		{
			// "apple" before "Banana" gives negative ascending, positive when reversed.
			return first.getName().compareToIgnoreCase(second.getName()) * (sortOrder == SendCountBySubscription$SortOrder.Ascending ? 1 : -1);
		}
		else if (sortType == SendCountBySubscription$SortType.Counter)
		{
			return Integer.compare(first.getCount(), second.getCount()) * (sortOrder == SendCountBySubscription$SortOrder.Ascending ? 1 : -1);
		}
		else
		{
			// Other or null types rank every pair equal.
			return 0;
		}
	}
}
