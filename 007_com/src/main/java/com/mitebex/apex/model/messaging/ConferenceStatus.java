/*
 * Renaming a constant would break stored rows and HQL queries that use the old name.
 */
package com.mitebex.apex.model.messaging;

/**
 * State of a conference call: waiting for its bridge, running, or over. Stored by name and
 * compared by name in HQL.
 */
public enum ConferenceStatus {
    WAITING,
    ACTIVE,
    INACTIVE;
}
