/*
 * A filter type is one of exactly two constants with no extra data.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * Whether a notification filter lets the notifications it matches through or holds them back.
 */
public enum NotificationFilterType {
    ALLOW,
    DENY
}
