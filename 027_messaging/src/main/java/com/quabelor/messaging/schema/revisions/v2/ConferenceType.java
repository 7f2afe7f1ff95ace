/*
 * Two plain constants with no fields or methods, for v2 revision records.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * Kind of conference bridge: the hosted bridge or an external bridge number.
 */
public enum ConferenceType {
    QUABELOR_BRIDGE,
    EXTERNAL_BRIDGE
}
