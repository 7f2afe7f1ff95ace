package com.quabelor.messaging.schema.revisions.v2;

/**
 * Identifies what kind of target is the Recipient.
 */
public enum RecipientType {
    /**
     * Mapped to Avro enum symbols; keep constants in step with the schema.
     */
    GROUP,
    PERSON,
    DEVICE,
    SITE,
    DYNAMIC_TEAM,
    TEAM,
    SERVICE,
}
