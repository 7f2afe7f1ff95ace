/*
 * Holds a synchronizer audit record for one table within an organization, adding a table name to
 * the organization-level record. Its constructor passes the name, date, event type and
 * organization up, then sets the level to TABLE, which the row record later replaces. toString
 * appends a label and the table name to the organization text. Row and field records append their
 * own parts after it.
 */
package com.mitebex.apex.audit;

import java.sql.Timestamp;

/**
 * Table Audit Event.
 */
public class SynchronizerTableAuditEvent extends SynchronizerOrganizationAuditEvent {
    private String tableName;

    /**
     * The implicit organization no-arg constructor sets ORGANIZATION first, and this line changes
     * it to TABLE.
     */
    protected SynchronizerTableAuditEvent() {
        this.setSyncLevel(TelviRoSyncLevelType.TABLE);
    }

    public SynchronizerTableAuditEvent(String synchronizationName, Timestamp processDate, TelviRoSyncAuditEventType eventType,
                                       String organization, String tableName) {
        super(synchronizationName, processDate, eventType, organization);
        this.setSyncLevel(TelviRoSyncLevelType.TABLE);
        this.setTableName(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String toString() {
        // The capacity of 1024 only sizes the initial buffer, and longer text makes it grow. A
        // null table name prints as null.
        return new StringBuffer(1024)
                .append(super.toString())
                .append(TEXT)
                .append(this.getTableName())
                .toString();
    }

    /**
     * Computed once when the class initialises, so decode runs before any toString call can read
     * this value.
     */
    private static final String TEXT = decode("");

    // Each character is XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 55;
                    break;
                case 3:
                    mask = 61;
                    break;
                default:
                    mask = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
