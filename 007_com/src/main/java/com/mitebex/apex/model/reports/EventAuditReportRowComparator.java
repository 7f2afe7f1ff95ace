/*
 * Orders EventAuditReportRow objects by their time stamp or message text using the default
 * locale's Collator, with the result negated for descending order.
 */
package com.mitebex.apex.model.reports;

import java.text.Collator;
import java.util.Comparator;

public class EventAuditReportRowComparator implements Comparator 
{
	private EventAuditReportRowFieldType type;
	private boolean isAscending;
	Collator col = null;

	public EventAuditReportRowComparator(EventAuditReportRowFieldType type, boolean isAscending)
	{
		this.type = type;
		this.isAscending = isAscending;
		col = Collator.getInstance();
	}	

	@Override
	public int compare(Object object1, Object object2) 
	{
		// Any pair that is not both EventAuditReportRow falls through and compares as equal (0).
		if ((object1 instanceof EventAuditReportRow) && (object2 instanceof EventAuditReportRow))
		{
			EventAuditReportRow event1 = (EventAuditReportRow)object1;
			EventAuditReportRow event2 = (EventAuditReportRow)object2;
			
			int result = 0;
			
			switch(type)
			{
				case TIME:
					result = col.compare(event1.getTimeStamp(), event2.getTimeStamp());
					break;
				case MESSAGE:
					result = col.compare(event1.getMessage(), event2.getMessage());
					break;
			}

			// Only a non-zero result is negated, so ties stay at 0 in either direction.
			if (result != 0)
				return isAscending ? result : -1 * result;
		}

		return 0;
	}
}
