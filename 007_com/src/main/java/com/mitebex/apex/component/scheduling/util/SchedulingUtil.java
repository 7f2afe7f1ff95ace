package com.mitebex.apex.component.scheduling.util;

import java.util.List;

/**
 * Builds calendars out of scheduled events, independent of the calendar library used.
 */
public interface SchedulingUtil {

	/**
	 * @param eventList the events of the calendar, as objects of the calendar library
	 * @return the calendar holding the events, or null if eventList is null
	 */
	Object buildCalendar(List eventList);
}
