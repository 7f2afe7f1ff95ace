/*
 * Wraps one SoapResponseEvent that the constructor sets and the setter may replace; neither
 * rejects null.
 */
package com.mitebex.apex.web.soap;

public class SoapEvents {

	private SoapResponseEvent event;
	

	public SoapEvents(SoapResponseEvent event) {
		this.event = event;
	}

	public SoapResponseEvent getEvent() {
		return event;
	}

	public void setEvent(SoapResponseEvent event) {
		this.event = event;
	} 
	
}
