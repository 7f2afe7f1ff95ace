/*
 * Names the states a SIP account's registration with its registrar can be in, with two separate
 * failure states.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.state;

/**
 * States of the registration of a SIP account with its registrar.
 */
public enum SipRegistrationState {
    UNREGISTERED,
    REGISTERING,
    REGISTERED,
    UPDATING_REGISTRATION,
    UNREGISTERING,
    AUTHENTICATION_FAILED,
    CONNECTION_FAILED
}
