/*
 * Holds a synchronizer audit record for one row of a table, adding a row key to the table-level
 * record. The constructor chain sets ORGANIZATION, then TABLE, then ROW. ROW stays unless a
 * subclass such as the field record sets its own level afterwards. toString appends a label and
 * the key to the table text, and the field record builds its text on that result.
 */
package com.mitebex.apex.audit;

import java.sql.Timestamp;

/**
 * A row-level (or a row within a table) level of audit record.
 */
public class SynchronizerRowAuditEvent extends SynchronizerTableAuditEvent {
    /**
     * The row identifier as given. Nothing here checks it for null or uniqueness.
     */
    private String rowKey;

    /**
     * The implicit table no-arg constructor sets TABLE first, and this line replaces it with ROW.
     */
    protected SynchronizerRowAuditEvent() {
        this.setSyncLevel(TelviRoSyncLevelType.ROW);
    }

    public SynchronizerRowAuditEvent(String synchronizationName, Timestamp processDate, TelviRoSyncAuditEventType eventType, String organization, String tableName, String rowKey) {
        super(synchronizationName, processDate, eventType, organization, tableName);
        this.setSyncLevel(TelviRoSyncLevelType.ROW);
        this.setRowKey(rowKey);
    }

    public String getRowKey() {
        return rowKey;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    /**
     * Still overrides the table toString even without the annotation. The field record calls this
     * through super, so changing the layout here also changes field-level text. A null key prints
     * as null.
     */
    public String toString() {
        return new StringBuffer(1024)
                .append(super.toString())
                .append(TEXT)
                .append(this.getRowKey())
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
                    mask = 28;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 100;
                    break;
                case 3:
                    mask = 102;
                    break;
                default:
                    mask = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
