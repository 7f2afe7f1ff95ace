package com.mitebex.foundation.audit;

/**
 * The part of the system an {@link AuditEvent} comes from.
 */
public enum AuditEventType {
    /** Events of a node: notifications, devices, persons, processes. */
    NODE,
    /** Events of the web application, such as purges. */
    WEB,
    /** Events of the data synchronizer. */
    SYNCHRONIZATION
}
