/*
 * Constants are mixed case, so name lookups must match exactly.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * How a shift member escalates; the same types as the team escalation type of the model.
 */
public enum EscalationType {
    None,
    Peer,
    Management
}
