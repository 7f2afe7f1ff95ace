/*
 * Orders the statuses by declaration, so inserting or reordering constants changes the stored
 * ordinals and which status counts as lowest.
 */
package com.quabelor.reb.client.reporting.drillthrough;

/**
 * The delivery status of a person (or device) for an event, stored under its name. The audit
 * records also store the ordinal as the delivery status order, and a person's status is the one
 * with the lowest order, so the constants go from the most to the least advanced status.
 */
public enum PersonDeliveryStatus {
    RESPONDED,
    DELIVERED,
    PENDING,
    FAILED;

    /**
     * The status as reported to callbacks.
     */
    public String getStatus() {
        // Returns the constant name, so renaming a constant changes the reported text.
        return name();
    }
}
