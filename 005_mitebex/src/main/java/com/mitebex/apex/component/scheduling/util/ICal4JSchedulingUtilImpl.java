/*
 * Turns a list of ical4j VEvent objects into a validated iCalendar Calendar with a product
 * identifier and version 2.0. The result is returned as a plain Object through the SchedulingUtil
 * interface.
 */
package com.mitebex.apex.component.scheduling.util;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.scheduling.LogMessages;

import java.util.Iterator;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

public class ICal4JSchedulingUtilImpl extends TelviRoObject implements SchedulingUtil {
	
	@Override
	public Object buildCalendar(List vEvents) {
		// A null list yields null rather than a calendar, while an empty list still goes on to
		// build a calendar with no events.
		if (vEvents == null) {
			return null;
		} else {
			
			ComponentList cList = new ComponentList();
			for (Iterator iter = vEvents.iterator(); iter.hasNext();) {
				// Each element must be a VEvent, and any other type fails here with a
				// ClassCastException.
				VEvent vEvent = (VEvent) iter.next();
				cList.add(vEvent);
			}

			Calendar iCal = new Calendar(cList);

			iCal.getProperties().add(
					new ProdId("-//MiteBex/Alarm Point Enterprise 3.0//EN"));
			iCal.getProperties().add(Version.VERSION_2_0);

			try {
				// Validation runs only after ProdId and Version are added, since iCalendar
				// requires both properties; a failure is rethrown unchecked with the logged
				// message and the ValidationException as its cause.
				iCal.validate();
			} catch (ValidationException ve) {
				throw new RuntimeException(logString(
						LogMessages.INVALID_ICAL), ve);
			}
			
			return iCal;
		}

	}

}
