/*
 * Three plain constants for inserting, updating and deleting; the v3 revisions import it.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * The change a revision records; the same operations as the queued AuditServiceRevision.
 */
public enum Operation {
    INSERT,
    UPDATE,
    DELETE
}
