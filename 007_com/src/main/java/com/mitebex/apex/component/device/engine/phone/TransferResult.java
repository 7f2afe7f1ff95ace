/*
 * Possible ends of a call transfer, from success through busy lines to unsupported requests.
 */
package com.mitebex.apex.component.device.engine.phone;

/**
 * Result of transferring a call to another party.
 */
public enum TransferResult {
    SUCCESS,
    LINE_BUSY,
    NO_ANSWER,
    NO_LINE,
    DISCONNECTED,
    ERROR,
    NOT_SUPPORT,
    NOT_IMPLEMENT
}
