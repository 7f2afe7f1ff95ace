/*
 * Names the four statuses a contact response event can carry.
 */
package com.mitebex.apex.model.notifications;

/**
 * Status carried by a contact response event.
 */
public enum ContactResponseEventStatus {
    DELIVERED,
    RESPONDED,
    COMPLETED,
    FAILED;
}
