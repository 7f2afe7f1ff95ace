/*
 * Turns one seven-column query row into typed fields. Each column's runtime type is checked, so a
 * wrong or null column leaves only that field at its default instead of failing the whole row.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import java.util.Date;

/**
 * One audit row of the person delivery report, read by position: audit event id, person id,
 * device id, creation time, audit event type, person delivery status and response.
 */
public class PersonDeliveryAuditData {
    /**
     * Rows shorter than this keep every field at its default; extra fields in longer rows are
     * ignored.
     */
    private static final int NUM_OF_QUERY_FIELDS = 7;

    private long auditEventId;
    private long personId;
    private long deviceId;
    /**
     * Milliseconds since the epoch, taken from Date.getTime; 0 when the column was not a Date.
     */
    private long auditTime;
    private String auditEventType;
    private PersonDeliveryStatus deliveryStatus;
    private String response;

    /**
     * Values of another type, or null, leave the field at its default; a status name that is no
     * PersonDeliveryStatus leaves the status null.
     */
    public PersonDeliveryAuditData(Object[] fields) {
        if (fields == null || fields.length < NUM_OF_QUERY_FIELDS) {
            return;
        }
        // Checks for Number rather than Long, so Integer, BigInteger or BigDecimal columns are
        // accepted too and narrowed by longValue.
        if (fields[0] instanceof Number) {
            this.auditEventId = ((Number) fields[0]).longValue();
        }
        if (fields[1] instanceof Number) {
            this.personId = ((Number) fields[1]).longValue();
        }
        if (fields[2] instanceof Number) {
            this.deviceId = ((Number) fields[2]).longValue();
        }
        // java.sql.Timestamp is a subclass of Date, so it passes this check too.
        if (fields[3] instanceof Date) {
            this.auditTime = ((Date) fields[3]).getTime();
        }
        if (fields[4] instanceof String) {
            this.auditEventType = (String) fields[4];
        }
        if (fields[5] instanceof String) {
            for (PersonDeliveryStatus status : PersonDeliveryStatus.values()) {
                // Case-sensitive match against the constant names: "FAILED" sets FAILED, while
                // "failed" leaves the status null. Unlike PersonDeliveryStatsAuditData, a column
                // that is not a String is not converted through toString.
                if (status.name().equals(fields[5])) {
                    this.deliveryStatus = status;
                }
            }
        }
        // A null response column leaves the response null, not empty.
        if (fields[6] instanceof String) {
            this.response = (String) fields[6];
        }
    }

    public long getAuditEventId() {
        return auditEventId;
    }

    public long getPersonId() {
        return personId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    /**
     * The creation time in ms.
     */
    public long getAuditTime() {
        return auditTime;
    }

    public String getAuditEventType() {
        return auditEventType;
    }

    public PersonDeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public String getResponse() {
        return response;
    }
}
