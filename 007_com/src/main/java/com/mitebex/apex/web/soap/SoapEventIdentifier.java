/*
 * Holds one boxed Long event id for SOAP exchange; the constructor and setter store the value as
 * given, so null passes through.
 */
package com.mitebex.apex.web.soap;

public class SoapEventIdentifier {
    private Long eventIdentifier;

    
    public SoapEventIdentifier(Long eventIdentifier){
    	this.eventIdentifier=eventIdentifier;
    }
	public Long getEventIdentifier() {
        return eventIdentifier;
    }

    public void setEventIdentifier(Long eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
    }

   
   
}
