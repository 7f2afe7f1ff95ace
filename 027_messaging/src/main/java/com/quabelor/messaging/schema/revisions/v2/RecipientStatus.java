/*
 * Two plain constants, ACTIVE and INACTIVE, with no other members.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * Status of a recipient; the same states as the status of the model.
 */
public enum RecipientStatus {
    ACTIVE,
    INACTIVE
}
