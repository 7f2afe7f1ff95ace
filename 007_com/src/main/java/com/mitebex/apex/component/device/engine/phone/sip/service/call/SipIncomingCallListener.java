package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;

/**
 * Receives the inbound calls of a registration (see SipCallService.registerIncomingCallEvent).
 */
public interface SipIncomingCallListener {

    /**
     * Called for each new inbound call, with the calling party.
     */
    void onReceiveIncomingCall(SipParticipant participant);
}
