/*
 * Nothing in this enum supplies the ALL default; it only declares the two constants.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * Which members of a rotation get on-call reminders: all of them, or only the one first in the rotation. A config without a value means ALL.
 */
public enum OnCallReminderConfigRotationPosition {
    ALL,
    FIRST
}
