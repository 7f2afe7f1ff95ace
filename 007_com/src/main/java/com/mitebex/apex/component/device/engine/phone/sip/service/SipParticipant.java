package com.mitebex.apex.component.device.engine.phone.sip.service;

import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;

/**
 * A participant of a sip call.
 * 
 */
public interface SipParticipant {
	/**
     * @return the participant address
     */
	public String getAddress();

	public SipParticipantState getState();
	
    public String getDisplayName();
    
    public String getCanonicalName();
    
    public String getId();
    
    public SipCall getCall();
    
	public boolean isReferFailed();
}
