/*
 * Turns one untyped row of the device totals query into a name and a count, read by position. A
 * null row or one with fewer than two columns leaves the name null and the count 0.
 */
package com.quabelor.reb.client.reporting.eventreportcard;

/**
 * One row of the device totals query, read by position: a device name and how many devices of that
 * name were reached.
 */
public class DeviceTotalAuditData {
    private static final int NUM_OF_QUERY_FIELDS = 2;

    private String deviceName;
    private long count;

    /**
     * A value of another type, or null, leaves the field at its default.
     */
    public DeviceTotalAuditData(Object[] fields) {
        if (fields == null || fields.length < NUM_OF_QUERY_FIELDS) {
            return;
        }
        if (fields[0] instanceof String) {
            this.deviceName = (String) fields[0];
        }
        // Any Number type is accepted; a decimal count is truncated to a long.
        if (fields[1] instanceof Number) {
            this.count = ((Number) fields[1]).longValue();
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getCount() {
        return count;
    }
}
