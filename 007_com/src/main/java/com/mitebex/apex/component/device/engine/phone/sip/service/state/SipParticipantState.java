/*
 * Dialog states of one participant: setup, ringing, holding, re-invite, referral transfer and the
 * disconnected or failed ends.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.state;

/**
 * States of one participant (dialog) of a SIP call.
 */
public enum SipParticipantState {
    CREATED,
    INITIAL_INBOUND_CALL,
    INITIAL_OUTBOUND_CALL,
    CONNECTING,
    RING_PARTNER,
    BUSY,
    CONNECTED,
    HOLDING,
    HOLD,
    UNHOLDING,
    RE_INVITED,
    REFERRING,
    REFER_ACCEPTED,
    NOTIFIED,
    DISCONNECTED,
    FAILED
}
