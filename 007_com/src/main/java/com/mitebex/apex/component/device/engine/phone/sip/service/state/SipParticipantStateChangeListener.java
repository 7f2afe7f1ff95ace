package com.mitebex.apex.component.device.engine.phone.sip.service.state;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;

/**
 * Listener interface for receiving updates on a call participant's state.
 * 
 */
public interface SipParticipantStateChangeListener {
    /**
     * Receive notification that the state of the participant has changed.
     * @param instance -the instance of the participant
     * @param state -the new state of the participant
     */
    void onStateChanged(SipParticipant instance, SipParticipantState state);    
}
