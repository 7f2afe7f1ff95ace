/*
 * Two visibility states an alert object can have.
 */
package com.quabelor.messaging.schema.revisions.v1;

public enum AlertObjectVisibilityType {
    VISIBLE,
    HIDDEN
}
