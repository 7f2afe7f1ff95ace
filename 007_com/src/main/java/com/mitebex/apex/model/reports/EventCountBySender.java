/*
 * Pairs a sender name with an event count and sorts arrays of such pairs in place, either by
 * sender name ignoring case or by count, ascending or descending.
 */
package com.mitebex.apex.model.reports;

import java.util.Arrays;
import java.util.Comparator;

public class EventCountBySender 
{
	private String sender;
	private int count;
	public EventCountBySender(String sender, Long count) {
		super();
		this.sender = sender;
		// A null count is stored as 0, and intValue narrows a Long beyond int range.
		this.count = count != null ? count.intValue() : 0;
	}
	public String getSender() {
		return sender;
	}
	
	public int getCount() {
		return count;
	}
	
	public static EventCountBySender[] sort(EventCountBySender[] objects, SortType sortType, SortOrder sortOrder)
	{
		if (objects == null)
			return null;
			
		// A null sort type or order defaults to Sender and Ascending; the same array is sorted in
		// place and returned.
		Arrays.sort(objects, 
				new SortComparator(
					sortType != null ? sortType : SortType.Sender, 
					sortOrder != null ? sortOrder : SortOrder.Ascending));
		return objects;
	}

	public static enum SortType 
	{
		Sender,
		Counter
	}
	
	public static enum SortOrder 
	{
		Ascending,
		Descending
	}
	
	static class SortComparator implements Comparator<EventCountBySender> 
	{
		private SortType sortType = SortType.Sender;
		private SortOrder sortOrder = SortOrder.Ascending; 
		
		public SortComparator(SortType sortType, SortOrder sortOrder)
		{
			this.sortType = sortType;
			this.sortOrder = sortOrder;
		}
		
		@Override
		public int compare(EventCountBySender item1, EventCountBySender item2) 
		{
			// If either sender is null the pair compares as equal, even when sorting by count.
			if (item1.getSender() == null || item2.getSender() == null)
				return 0;
			if (sortType == SortType.Sender)
				return (item1.getSender().compareToIgnoreCase(item2.getSender())) * (sortOrder == SortOrder.Ascending ? 1 : -1);
			else if (sortType == SortType.Counter)
				return Integer.compare(item1.getCount(), item2.getCount()) * (sortOrder == SortOrder.Ascending ? 1 : -1);
			
			return 0;
		}
	}
}
