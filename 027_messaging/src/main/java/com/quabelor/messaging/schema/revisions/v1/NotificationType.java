package com.quabelor.messaging.schema.revisions.v1;

/**
 * Direction of the contact a notification makes: sent out to a recipient or received from one.
 */
public enum NotificationType {
    INBOUND,
    OUTBOUND
}
