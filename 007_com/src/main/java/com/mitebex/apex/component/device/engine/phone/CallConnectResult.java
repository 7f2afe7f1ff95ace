/*
 * Enumerates what dialing an outbound call can end in, from answered results to busy, no answer,
 * fax and analysis failures.
 */
package com.mitebex.apex.component.device.engine.phone;

/**
 * Result of placing an outbound call (call progress analysis). VOICE_DETECT and MACHINE_DETECT
 * mean the call was answered.
 */
public enum CallConnectResult {
    CADENCE_DETECT,
    LOOP_DETECT,
    VOICE_DETECT,
    MACHINE_DETECT,
    LINE_BUSY,
    NO_ANSWER,
    NO_RINGBACK,
    OPERATOR_INTERCEPT,
    ANALYSIS_STOPPED,
    NO_DIAL_TONE,
    FAX_DETECT,
    ANALYSIS_ERROR
}
