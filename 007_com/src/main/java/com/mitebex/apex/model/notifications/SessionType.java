/*
 * Only two directions exist; a switch on this type needs both cases.
 */
package com.mitebex.apex.model.notifications;

/**
 * Direction of a contact session: called in by the recipient, or called out to the recipient.
 */
public enum SessionType {
    INBOUND,
    OUTBOUND;
}
