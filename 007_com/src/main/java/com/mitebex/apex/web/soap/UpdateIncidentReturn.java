/*
 * Builds the reply to an incident update: a status text, the server time formatted in GMT, and an
 * array that wraps the id of each given event.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.event.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class UpdateIncidentReturn {
	String status;
	String serverTimestamp;
	SoapEvents [] events;
	public UpdateIncidentReturn(Date serverTimestamp, SoapReturnStatus status, List<Event> eventsList) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.serverTimestamp = formatter.format(serverTimestamp);
		this.status = status.toString();
		List<SoapEvents> soapEvents = new ArrayList<>();
		for(Event event: eventsList) {
			// The id becomes a string through concatenation, and one wrapper is added per event in
			// list order.
			soapEvents.add(new SoapEvents(new SoapResponseEvent(event.getId()+"")));
		}
		// Passing a zero-length array lets toArray allocate one of the right size, so an empty
		// list gives an empty array rather than null.
		SoapEvents[] se = new SoapEvents[0];
		this.setEvents(soapEvents.toArray(se));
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
	public SoapEvents[] getEvents() {
		return events;
	}
	public void setEvents(SoapEvents[] events) {
		this.events = events;
	}
}
