/*
 * Orders audit report rows by timestamp text or message, using a Collator for the default locale,
 * and negates the result for descending order; objects that are not both rows compare equal.
 */
package com.mitebex.apex.model.reports;

import java.text.Collator;
import java.util.Comparator;

public class EventAuditReportRowComparator implements Comparator {

	private EventAuditReportRowFieldType type;
	private boolean isAscending;
	Collator col = null;

	public EventAuditReportRowComparator(EventAuditReportRowFieldType type, boolean isAscending) {
		this.type = type;
		this.isAscending = isAscending;
		col = Collator.getInstance();
	}

	public int compare(Object o1, Object o2) {

		if ((o1 instanceof EventAuditReportRow) && (o2 instanceof EventAuditReportRow)) {
			EventAuditReportRow row1 = (EventAuditReportRow) o1;
			EventAuditReportRow row2 = (EventAuditReportRow) o2;

			int result = 0;
			switch (type) {
			case TIME:
				// TIME compares the text timestamps, not getTimeStampAsDate, so the order follows
				// the collated characters of the strings.
				result = col.compare(row1.getTimeStamp(), row2.getTimeStamp());
				break;
			case MESSAGE:
				result = col.compare(row1.getMessage(), row2.getMessage());
				break;
			default:
				result = 0;
				break;
			}
			if (result != 0) {
				return (isAscending) ? result : -result;
			}
		}
		return 0;
	}

}
