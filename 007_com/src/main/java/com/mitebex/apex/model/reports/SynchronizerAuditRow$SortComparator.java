/*
 * Orders SynchronizerAuditRow objects by one chosen field, ascending or descending. The
 * constructor fixes the field and the direction, and compare flips the sign of the field
 * comparison when the direction is descending.
 */
package com.mitebex.apex.model.reports;

import java.util.Comparator;

class SynchronizerAuditRow$SortComparator implements Comparator<SynchronizerAuditRow>
{
	/**
	 * The constructor always overwrites both initial values.
	 */
	private SynchronizerAuditRow$SortType sortType = SynchronizerAuditRow$SortType.SynchronizerName;
	private SynchronizerAuditRow$SortOrder sortOrder = SynchronizerAuditRow$SortOrder.Ascending;
	
	public SynchronizerAuditRow$SortComparator(SynchronizerAuditRow$SortType sortType, SynchronizerAuditRow$SortOrder sortOrder)
	{
		this.sortType = sortType;
		this.sortOrder = sortOrder;
	}
	
	@Override
	public int compare(SynchronizerAuditRow o1, SynchronizerAuditRow o2)
	{
		// 1 for ascending, -1 for Descending
		int mult = sortOrder == SynchronizerAuditRow$SortOrder.Ascending ? 1 : -1;
		
		// Names, status text and file paths compare ignoring case, while times use their own
		// compareTo. Any other sort type returns 0, so the rows count as equal. With descending
		// and names "a" and "B", the comparison gives a negative value, and multiplying by -1
		// makes it positive, so "B" comes first.
		if (sortType == SynchronizerAuditRow$SortType.SynchronizerName) return mult * o1.getSynchronizerName().compareToIgnoreCase(o2.getSynchronizerName());
		else if (sortType == SynchronizerAuditRow$SortType.FinalStatus) return mult * o1.getFinalStatus().toString().compareToIgnoreCase(o2.getFinalStatus().toString());
		else if (sortType == SynchronizerAuditRow$SortType.StartTime) return mult * o1.getStartTime().compareTo(o2.getStartTime());
		else if (sortType == SynchronizerAuditRow$SortType.EndTime) return mult * o1.getEndTime().compareTo(o2.getEndTime());
		else if (sortType == SynchronizerAuditRow$SortType.File) return mult * o1.getFile().getPath().compareToIgnoreCase(o2.getFile().getPath());
		else return 0;
	}
}
