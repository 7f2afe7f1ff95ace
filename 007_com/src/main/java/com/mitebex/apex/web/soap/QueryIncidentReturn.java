/*
 * Builds an incident query reply from a timestamp, a status and a list of events. The constructor
 * formats the time as GMT text, keeps the status's string form and wraps each event in a
 * SoapEvent; the getters and setters expose those three fields.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.event.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Result of an incident query. It contains the 
 * status, the server timestamp and a list of events
 *
 */
public class QueryIncidentReturn {
	SoapEvent [] event;
	String serverTimestamp;
	String status;
	
	public QueryIncidentReturn(Date timestamp, SoapReturnStatus status,
			List<Event> eventList) {
		// The pattern is day/month/year with a 12-hour clock and an AM/PM marker, so hour 0 in GMT
		// prints as 12.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"dd/MM/yyyy h:mm:ss a");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		setServerTimestamp(sdf.format(timestamp));
		setStatus(status.toString());
		// With a null list the event field stays null rather than becoming an empty array, because
		// setEvent is only reached inside this branch.
		if (eventList != null) {
			SoapEvent[] soapEvents = new SoapEvent[eventList.size()];
			for (int i=0; i <eventList.size(); i++) {
				soapEvents[i] = new SoapEvent(eventList.get(i));
			}
		setEvent(soapEvents);
		}
	}

	public SoapEvent [] getEvent() {
		return event;
	}
	
	public void setEvent(SoapEvent [] event) {
		this.event = event;
	}

	public String getServerTimestamp() {
		return serverTimestamp;
	}

	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
