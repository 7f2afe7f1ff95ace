/*
 * Builds a web-service view of one coverage timeframe for a requested date range. The constructor
 * reads the timeframe once and copies the values it needs: its name, whether it is active now, and
 * an on-duty timeframe and recipient list built from the same timeframe, range and time zone. The
 * setters let callers replace any of these values afterwards.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;

import java.util.Date;

/**
 * Represents coverage instance in the context of a date range.
 * Contains a list of who is on duty.
 */
public class SoapSchedule {
	
	public SoapSchedule(CoverageTimeframe timeframe,
			DateRange dateRange, TimeZone gmtTimeZone) {
		this.name = timeframe.getName();
		// This is a snapshot taken with the clock at construction time, not the start of the date
		// range, so the flag does not update later.
		this.active = timeframe.isActive(new Date());
		// The timeframe and the recipient list both get the same three arguments, so they describe
		// the same period in the same zone.
		this.timeframe = new SoapWhoIsOnDutyTimeframe(timeframe, dateRange, gmtTimeZone);
		this.recipientList = new SoapWhoIsOnDutyRecipientList(timeframe, dateRange, gmtTimeZone);
	}

	boolean active;
	public  boolean isActive() {
		return active;
	}

	public  void setActive(boolean active) {
		this.active = active;
	}

	public  String getName() {
		return name;
	}

	public  void setName(String name) {
		this.name = name;
	}

	String name;
	SoapWhoIsOnDutyTimeframe timeframe;
	SoapWhoIsOnDutyRecipientList recipientList;

	public  SoapWhoIsOnDutyRecipientList getRecipientList() {
		return recipientList;
	}

	public  SoapWhoIsOnDutyTimeframe getTimeframe() {
		return timeframe;
	}

	public  void setTimeframe(SoapWhoIsOnDutyTimeframe value) {
	    this.timeframe = value;
    }

	public  void setRecipientList(SoapWhoIsOnDutyRecipientList list) {
	    this.recipientList = list;
    }
}
