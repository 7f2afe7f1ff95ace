/*
 * Turns a raw two-column query row into a typed status and count. A bad or short row gives a null
 * status and a count of 0 instead of throwing.
 */
package com.quabelor.reb.client.reporting;

import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryStatus;

/**
 * One row of the person delivery stats query, read by position: a person delivery status and the
 * number of persons in it.
 */
public class PersonDeliveryStatsAuditData {
    private static final int NUM_OF_QUERY_FIELDS = 2;

    private PersonDeliveryStatus deliveryStatus;
    private long count;

    /**
     * A status that is no PersonDeliveryStatus name, or a missing value, leaves the status null or
     * the count 0.
     */
    public PersonDeliveryStatsAuditData(Object[] fields) {
        // A null row or one with fewer than two fields keeps both defaults; extra fields are
        // ignored.
        if (fields == null || fields.length < NUM_OF_QUERY_FIELDS) {
            return;
        }
        if (fields[0] != null) {
            for (PersonDeliveryStatus status : PersonDeliveryStatus.values()) {
                // Compares the first field's toString with the constant names, case-sensitively.
                // For example, "DELIVERED" matches and "delivered" does not.
                if (status.name().equals(fields[0].toString())) {
                    this.deliveryStatus = status;
                }
            }
        }
        // Any Number type, such as Integer or BigDecimal, is read through longValue.
        if (fields[1] instanceof Number) {
            this.count = ((Number) fields[1]).longValue();
        }
    }

    public PersonDeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public long getCount() {
        return count;
    }
}
