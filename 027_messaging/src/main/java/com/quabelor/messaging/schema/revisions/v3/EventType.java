/*
 * Two plain constants with no fields or methods in the v3 revision package.
 */
package com.quabelor.messaging.schema.revisions.v3;

/**
 * Kind of event: a notification event, or a system event whose kind is given by SystemEventType.
 */
public enum EventType {
    NOTIFICATION,
    SYSTEM
}
