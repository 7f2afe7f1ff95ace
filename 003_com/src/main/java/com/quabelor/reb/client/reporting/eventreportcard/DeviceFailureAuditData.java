/*
 * Turns one untyped result row of the device failure query into typed fields, reading each column
 * by its fixed position in the constructor. A row that is null or shorter than twelve columns
 * leaves every field at its default: 0 for the ids and null for the text.
 */
package com.quabelor.reb.client.reporting.eventreportcard;

/**
 * One row of the device failure query, read by position: person id, first and last name, target
 * name, then the failed device (id, type, name, details) and the person's default device (id, type,
 * name, details).
 */
public class DeviceFailureAuditData {
    /**
     * The row width the constructor requires; extra columns are ignored, and a shorter row is read
     * as entirely empty.
     */
    private static final int NUM_OF_QUERY_FIELDS = 12;

    private long personId;
    private String firstName;
    private String lastName;
    private String targetName;
    private long failureDeviceId;
    private String failureDeviceType;
    private String failureDeviceName;
    private String failureDeviceDetails;
    private long defaultDeviceId;
    private String defaultDeviceType;
    private String defaultDeviceName;
    private String defaultDeviceDetails;

    /**
     * A value of another type, or null, leaves the field at its default.
     */
    public DeviceFailureAuditData(Object[] fields) {
        // Checked before any element is read, so a short row never throws and is never half read.
        if (fields == null || fields.length < NUM_OF_QUERY_FIELDS) {
            return;
        }
        // Indexes 0 to 11 follow the column order in the class comment, so changing the query's
        // columns means changing these indexes.
        this.personId = toLong(fields[0]);
        this.firstName = toText(fields[1]);
        this.lastName = toText(fields[2]);
        this.targetName = toText(fields[3]);
        this.failureDeviceId = toLong(fields[4]);
        this.failureDeviceType = toText(fields[5]);
        this.failureDeviceName = toText(fields[6]);
        this.failureDeviceDetails = toText(fields[7]);
        this.defaultDeviceId = toLong(fields[8]);
        this.defaultDeviceType = toText(fields[9]);
        this.defaultDeviceName = toText(fields[10]);
        this.defaultDeviceDetails = toText(fields[11]);
    }

    private static long toLong(Object value) {
        // Accepts any Number, so integer and decimal columns both work; 7.9 becomes 7. A null or
        // non-numeric value reads as 0.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static String toText(Object value) {
        // Keeps only a real String; any other value, such as a number, gives null rather than its
        // text form.
        return value instanceof String ? (String) value : null;
    }

    public long getPersonId() {
        return personId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTargetName() {
        return targetName;
    }

    public long getFailureDeviceId() {
        return failureDeviceId;
    }

    public String getFailureDeviceType() {
        return failureDeviceType;
    }

    public String getFailureDeviceName() {
        return failureDeviceName;
    }

    public String getFailureDeviceDetails() {
        return failureDeviceDetails;
    }

    public long getDefaultDeviceId() {
        return defaultDeviceId;
    }

    public String getDefaultDeviceType() {
        return defaultDeviceType;
    }

    public String getDefaultDeviceName() {
        return defaultDeviceName;
    }

    public String getDefaultDeviceDetails() {
        return defaultDeviceDetails;
    }
}
