/*
 * Turns a list of event ids into an array of SoapEventIdentifier objects of the same length and
 * order.
 */
package com.mitebex.apex.web.soap;

import java.util.List;

public class TerminatedEvents {
	private SoapEventIdentifier [] eventIdentifiers;
	
	public TerminatedEvents(List<Long> ids){
		// The array is sized from the list before the loop, so index i fills every slot exactly
		// once.
		eventIdentifiers = new SoapEventIdentifier [ids.size()];
		int i = 0;
		for (Long id: ids){
			eventIdentifiers[i++] = new SoapEventIdentifier(id);
		}
	}

	public SoapEventIdentifier[] getEventIdentifiers() {
		return eventIdentifiers;
	}

	public void setEventIdentifiers(SoapEventIdentifier[] eventIdentifiers) {
		this.eventIdentifiers = eventIdentifiers;
	}


}
