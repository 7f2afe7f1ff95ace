/*
 * Orders activity report rows by one field, chosen along with the direction when the comparator is
 * built. Each case reads the same getter on both rows and passes the two values to compareText.
 * compareText puts null values first and hands two non-null values to a Collator for the default
 * locale. If either object is not an ActivityReportRow, the pair compares as equal.
 */
package com.mitebex.apex.model.reports;

import java.text.Collator;
import java.util.Comparator;

public class ActivityReportRowComparator implements Comparator {

	private ActivityReportRowFieldType type;
	private boolean isAscending;
	Collator col = null;

	public ActivityReportRowComparator(ActivityReportRowFieldType type, boolean isAscending) {
		this.type = type;
		this.isAscending = isAscending;
		col = Collator.getInstance();
	}

	public int compare(Object o1, Object o2) {
		if ((o1 instanceof ActivityReportRow) && (o2 instanceof ActivityReportRow)) {
			ActivityReportRow row1 = (ActivityReportRow) o1;
			ActivityReportRow row2 = (ActivityReportRow) o2;
			int result = 0;
			switch (type) {
			case TIME_STAMP:
				result = compareText(row1.getTimeStamp(), row2.getTimeStamp());
				break;
			case EVENT_ID:
				result = compareText(row1.getEventId(), row2.getEventId());
				break;
			case INCIDENT:
				result = compareText(row1.getIncidentId(), row2.getIncidentId());
				break;
			case DOMAIN:
				result = compareText(row1.getDomainName(), row2.getDomainName());
				break;
			case DETAIL1:
				result = compareText(row1.getDetail1(), row2.getDetail1());
				break;
			case DETAIL2:
				result = compareText(row1.getDetail2(), row2.getDetail2());
				break;
			case DETAIL3:
				result = compareText(row1.getDetail3(), row2.getDetail3());
				break;
			case SENDER:
				result = compareText(row1.getSender(), row2.getSender());
				break;
			case STATUS:
				result = compareText(row1.getStatus(), row2.getStatus());
				break;
			case NOTIFICATION_ID:
				result = compareText(row1.getNotificationId(), row2.getNotificationId());
				break;
			case RECIPIENT:
				result = compareText(row1.getRecipient(), row2.getRecipient());
				break;
			case RESPONSE_TIME:
				result = compareText(row1.getResponseTimeStamp(), row2.getResponseTimeStamp());
				break;
			case MESSAGE:
				result = compareText(row1.getMessage(), row2.getMessage());
				break;
			default:
				result = 0;
				break;
			}
			// Descending order just negates the result, so -1 becomes 1; a zero result falls
			// through to the final return.
			if (result != 0) {
				return (isAscending) ? result : -result;
			}
		}
		// Reached when either object is not a row, when the type has no case above, or when the
		// two values tie.
		return 0;
	}

	/**
	 * Nulls sort first when ascending: (null, null) gives 0, (null, "a") gives -1, ("a", null)
	 * gives 1. Only a pair of non-null values reaches the Collator.
	 */
	private int compareText(Object a, Object b) {
		if (a == null) {
			return (b == null) ? 0 : -1;
		}
		if (b == null) {
			return 1;
		}
		// Collator follows the default locale's ordering rules, so case and accents may order
		// differently than under String.compareTo.
		return col.compare(a, b);
	}
}
