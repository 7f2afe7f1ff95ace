/*
 * Builds an iCal4j Calendar from a list of VEvent objects and returns it as Object, so callers
 * need not depend on iCal4j types. Null input yields null, each element is cast to VEvent,
 * product-id and version 2.0 properties are added, and a validation failure becomes an unchecked
 * exception.
 */
package com.mitebex.apex.component.scheduling.util;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.scheduling.LogMessages;

import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

/**
 * Implementation of the SchedulingUtil that uses the ICal4J library.
 * 
 */
public class ICal4JSchedulingUtilImpl extends TelviRoObject implements SchedulingUtil {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.component.scheduling.util.SchedulingUtil#buildCalendar(java.util.List)
	 */
	@Override
	public Object buildCalendar(List eventList) {
		if (eventList == null) {
			return null;
		}
		ComponentList componentList = new ComponentList();
		for (Object event : eventList) {
			// An element that is not a VEvent fails here with ClassCastException, before any
			// calendar is built.
			componentList.add((VEvent) event);
		}
		Calendar calendar = new Calendar(componentList);
		calendar.getProperties().add(new ProdId(""));
		calendar.getProperties().add(Version.VERSION_2_0);
		try {
			// Validation runs only after both properties are added, since the iCalendar standard
			// requires PRODID and VERSION on a calendar.
			calendar.validate();
		} catch (ValidationException e) {
			throw new RuntimeException(logString(LogMessages.INVALID_ICAL), e);
		}
		return calendar;
	}
}
