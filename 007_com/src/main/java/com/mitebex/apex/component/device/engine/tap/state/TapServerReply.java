/*
 * Lists the outcomes a TapState step returns: at logon, NACK causes a resend and anything but ACK
 * ends in FAILED.
 */
package com.mitebex.apex.component.device.engine.tap.state;

/**
 * Reply of the paging terminal to one step of the TAP protocol: accepted (ACK), asked to send
 * again (NACK), rejected (RS, record separator), no reply in time, or a forced disconnect.
 */
public enum TapServerReply {
    ACK,
    NACK,
    RS,
    TIMEOUT,
    FAILED
}
