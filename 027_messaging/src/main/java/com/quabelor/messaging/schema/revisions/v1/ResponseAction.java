/*
 * Six actions; INVALID_RESPONSE comes last, so ordinal() runs from 0 to 5, with it at 5.
 */
package com.quabelor.messaging.schema.revisions.v1;

/**
 * What choosing a response does; the same actions as a response choice of a message panel.
 */
public enum ResponseAction {
    ASSIGN_TO_USER,
    STOP_NOTIFYING_TARGET,
    STOP_NOTIFYING_USER,
    ESCALATE,
    END,
    INVALID_RESPONSE
}
