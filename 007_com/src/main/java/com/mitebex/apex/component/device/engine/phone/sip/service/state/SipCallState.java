/*
 * The three stages a SIP call passes through, from creation to its end.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.state;

/**
 * Life cycle of a SIP call.
 */
public enum SipCallState {
    CREATED,
    PROCESSING,
    ENDED
}
