/*
 * Gives the results a wait for a serial port response can report; UNKNOWN holds until a line has
 * been looked at.
 */
package com.mitebex.apex.component.device.engine.misc;

/**
 * Outcome of waiting for a response on a serial port (see SerialPortDriver): the expected
 * response arrived, a failure response (or another non-empty line) arrived, nothing arrived in
 * time, or no line has been examined yet.
 */
public enum MessageStatus {
    SUCCESS,
    FAILED,
    TIMEOUT,
    UNKNOWN
}
