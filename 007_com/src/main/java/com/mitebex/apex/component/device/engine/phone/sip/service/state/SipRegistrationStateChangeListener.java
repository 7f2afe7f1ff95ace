package com.mitebex.apex.component.device.engine.phone.sip.service.state;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;

/**
 * Listener interface for receiving updates on the state of the registration.
 * 
 */
public interface SipRegistrationStateChangeListener {
    /**
     * Receive notification that the state of the Registration has changed.
     * 
     * @param instance -the instance of the Registration that changed state
     * @param state -the new state of the Registration
     */
    void onStateChanged(SipRegistrationService instance, SipRegistrationState state);
}
