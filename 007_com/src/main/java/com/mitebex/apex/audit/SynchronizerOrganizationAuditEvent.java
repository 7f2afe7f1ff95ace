/*
 * Holds a synchronizer audit record at organization level and is the base of the table, row and
 * field records here. It adds an organization and a processing timestamp to what the parent event
 * holds. The parent receives only the name and the event type, so every subclass constructor
 * passes the date and organization through this class. toString appends a label and the
 * organization to the parent's text, and each subclass adds its own text after that.
 */
package com.mitebex.apex.audit;

import java.sql.Timestamp;

/**
 * convenience to get at the Organization level info...
 */
public class SynchronizerOrganizationAuditEvent extends SynchronizerAuditEvent {

    private String organization;
    /**
     * Held here rather than in the parent, so the date exists only on events at this level and
     * below. None of the shown toString methods print it.
     */
    private Timestamp processDate;


    protected SynchronizerOrganizationAuditEvent() {
        this.setSyncLevel(TelviRoSyncLevelType.ORGANIZATION);
    }

    public SynchronizerOrganizationAuditEvent(String synchronizationName, Timestamp processDate, TelviRoSyncAuditEventType eventType, String organization) {
        super(synchronizationName, eventType);
        this.setSyncLevel(TelviRoSyncLevelType.ORGANIZATION);
        this.setProcessDate(processDate);
        this.setOrganization(organization);
    }

    /**
     * Delegates to the four-argument constructor first, so the status is set after the level, date
     * and organization are already in place.
     */
    public SynchronizerOrganizationAuditEvent(String synchronizationName, Timestamp processDate, TelviRoSyncAuditEventType eventType, TelviRoSyncStatusType statusType, String organization) {
        this(synchronizationName, processDate, eventType, organization);
        this.setStatus(statusType);
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
       this.organization = organization;
    }

    public Timestamp getProcessDate() {
        return processDate;
    }

    public void setProcessDate(Timestamp processDate) {
        this.processDate = processDate;
    }

    @Override
    public String toString() {
        // A null organization is appended as the word null.
        return new StringBuffer(1024)
                .append(super.toString())
                .append(TEXT)
                .append(this.getOrganization())
                .toString();
    }

    private static final String TEXT = decode("");

    // Each character is XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 87;
                    break;
                default:
                    mask = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded texts share one pooled instance.
        return new String(chars).intern();
    }
}
