/*
 * Orders ReplyCountByProtocol entries by protocol or device name, both ignoring case, or by count,
 * in the direction fixed at construction; an unrecognised sort type leaves every pair equal.
 */
package com.mitebex.apex.model.reports;

import java.util.Comparator;

class ReplyCountByProtocol$SortComparator implements Comparator<ReplyCountByProtocol> {
	private ReplyCountByProtocol$SortType sortType = ReplyCountByProtocol$SortType.Protocol;
	private ReplyCountByProtocol$SortOrder sortOrder = ReplyCountByProtocol$SortOrder.Ascending;
	
	public ReplyCountByProtocol$SortComparator(ReplyCountByProtocol$SortType sortType,
			ReplyCountByProtocol$SortOrder sortOrder) {
		this.sortType = sortType;
		this.sortOrder = sortOrder;
	}

	public int compare(ReplyCountByProtocol proto1, ReplyCountByProtocol proto2) {
		int result = 0;
		
		if (this.sortType == ReplyCountByProtocol$SortType.Protocol) {
			// Names are not checked for null here, so a null protocol or device on either side
			// throws NullPointerException, but only for the active sort type.
			result = proto1.getProtocol().compareToIgnoreCase(proto2.getProtocol());
			result *= (this.sortOrder == ReplyCountByProtocol$SortOrder.Ascending) ? 1 : -1; 
		} else if (this.sortType == ReplyCountByProtocol$SortType.Device) {
			result = proto1.getDevice().compareToIgnoreCase(proto2.getDevice());
			result *= (this.sortOrder == ReplyCountByProtocol$SortOrder.Ascending) ? 1 : -1; 
		} else if (this.sortType == ReplyCountByProtocol$SortType.Counter) {
			// Integer.compareTo returns only -1, 0 or 1, so negating it for descending cannot
			// overflow.
			result = new Integer(proto1.getCount()).compareTo(proto2.getCount());
			result *= (this.sortOrder == ReplyCountByProtocol$SortOrder.Ascending) ? 1 : -1; 
		}
		
		return result;
	}

}
