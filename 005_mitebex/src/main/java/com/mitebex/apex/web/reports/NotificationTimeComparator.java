/*
 * Orders notifications by ascending creation date. Ties are broken by ascending id, so
 * notifications with the same date but different ids never compare as equal.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.model.notifications.Notification;

import java.util.Comparator;

public class NotificationTimeComparator implements Comparator<Notification>
{
	public int compare(Notification source, Notification target)
	{
		if ((source == null) || (target == null))
		{
			// Null on either side is rejected with an exception instead of being sorted.
			throw new ClassCastException(message);
		}
		
		int toReturn = 0;
		
		toReturn = source.getCreationDate().compareTo(target.getCreationDate());
		
		// equal creation dates are ordered by id
		if (toReturn == 0 && source.getId() != target.getId())
		{
			if (source.getId() < target.getId()) toReturn = -1;
			else toReturn = 1;
		}
		
		return toReturn;
	}
	
	private static final String message = "";
}
