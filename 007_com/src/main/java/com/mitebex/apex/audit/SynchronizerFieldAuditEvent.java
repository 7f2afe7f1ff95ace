/*
 * Holds a synchronizer audit record at field level, adding one field name and its value as text to
 * the row record. Each constructor sets the sync level to FIELD only after the superclass
 * constructors have set ORGANIZATION, TABLE and ROW in turn, so FIELD is the level that remains.
 * toString builds on the row text by adding a label, the name, a separator and the value, and
 * prints a fixed text in place of a value that is null or empty.
 */
package com.mitebex.apex.audit;

import java.sql.Timestamp;

/**
 * convenience to get at the Field level info...
 * The field is recorded as a name/value pair.  
 */
public class SynchronizerFieldAuditEvent extends SynchronizerRowAuditEvent {

    private String fieldName;
    private String fieldValue;

    /**
     * The implicit call to the row no-arg constructor runs first and sets ROW, which this line
     * then replaces with FIELD.
     */
    protected SynchronizerFieldAuditEvent() {
        this.setSyncLevel(TelviRoSyncLevelType.FIELD);
    }

    public SynchronizerFieldAuditEvent(String synchronizationName, Timestamp processDate, TelviRoSyncAuditEventType eventType, String organization,
                                            String tableName, String rowKey, String fieldName, String fieldValue) {
        super(synchronizationName, processDate, eventType, organization, tableName, rowKey);
        this.setSyncLevel(TelviRoSyncLevelType.FIELD);
        this.setFieldName(fieldName);
        this.setFieldValue(fieldValue);
    }

    /**
     * Leaves fieldName and fieldValue null until the setters are called, so toString then prints
     * the word null for the name and TEXTS[2] for the value.
     */
    public SynchronizerFieldAuditEvent(String synchronizationName, Timestamp processDate, TelviRoSyncAuditEventType eventType, String organization,
                                            String tableName, String rowKey) {
        super(synchronizationName, processDate, eventType, organization, tableName, rowKey);
        this.setSyncLevel(TelviRoSyncLevelType.FIELD);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    @Override
    public String toString() {
        // A null value and an empty value both print as TEXTS[2], so the two cannot be told apart
        // in this text. A null name is appended as the word null.
        return new StringBuffer(1024)
                .append(super.toString())
                .append(TEXTS[1])
                .append(this.getFieldName())
                .append(TEXTS[0])
                .append((this.getFieldValue() == null || this.getFieldValue().length() == 0) ? TEXTS[2] : this.getFieldValue())
                .toString();
    }

    /**
     * Built once when the class initialises. Index 1 goes before the name, index 0 goes between
     * name and value, and index 2 is printed when there is no value.
     */
    private static final String[] TEXTS = new String[] {
            decode(""),
            decode(""),
            decode("")
    };

    // Each character is XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The key position cycles with i % 5, so characters 0, 5 and 10 use the same mask, and
            // character 6 uses the same mask as character 1.
            switch (i % 5) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 91;
                    break;
                default:
                    mask = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning returns the pool's single instance for that text, so equal decoded texts share
        // one object.
        return new String(chars).intern();
    }
}
