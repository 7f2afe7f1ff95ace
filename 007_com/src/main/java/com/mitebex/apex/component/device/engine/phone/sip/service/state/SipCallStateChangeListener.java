package com.mitebex.apex.component.device.engine.phone.sip.service.state;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

/**
 * Listener interface for receiving updates on a call's state.
 * 
 */
public interface SipCallStateChangeListener {
    /**
     * Receive notification that the state of the call has changed.
     * @param instance -the instance of the call
     * @param state -the new state of the call
     */
    void onStateChanged(SipCall instance, SipCallState state);
}
