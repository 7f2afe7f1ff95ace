package com.quabelor.messaging.schema.revisions.v1;

/**
 * Kind of notification, from the source notification of an event down to one device; the same kinds as the model.
 */
public enum NotificationCategory {
    SOURCE,
    LIVE,
    GROUP,
    TEAM,
    PERSON,
    DEVICE
}
