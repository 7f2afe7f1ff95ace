/*
 * Carries one event identifier string, which callers can read and replace after construction.
 */
package com.mitebex.apex.web.soap;

public class SoapResponseEvent {
	private String eventIdentifier;

	/**
	 * The argument is stored unchecked, so null is kept.
	 */
	public SoapResponseEvent(String eventID) {
		this.eventIdentifier = eventID;
	}

	public String getEventIdentifier() {
		return eventIdentifier;
	}

	public void setEventIdentifier(String eventIdentifier) {
		this.eventIdentifier = eventIdentifier;
	}

}
