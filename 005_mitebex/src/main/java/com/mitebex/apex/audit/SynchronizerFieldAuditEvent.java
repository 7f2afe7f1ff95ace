/*
 * Records a field-level synchronizer audit event by adding a field name and value to the row
 * event. Each constructor lets the parent constructors run first and then sets the sync level to
 * FIELD, so this deepest class sets the level that is kept. toString extends the row text with the
 * field part.
 */
package com.mitebex.apex.audit;

import java.sql.Timestamp;

public class SynchronizerFieldAuditEvent extends SynchronizerRowAuditEvent {

	private String fieldName;
	private String fieldValue;
	/**
	 * These are unmasked once at class load. toString puts index 0 before the name and index 2
	 * after it, and uses index 1 only for a null or empty value.
	 */
	private static final String[] TEXT = new String[] {unmask(""), unmask(""), unmask("")};

	// Literals are stored XOR-masked with a five-value key.
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		int[] key = {97, 114, 21, 39, 5};
		for (int i = 0; i < chars.length; i++) {
			// The key repeats every five characters, so index 7 is XORed with key[2], which is 21.
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

	protected SynchronizerFieldAuditEvent() {
		super();
		setSyncLevel(TelviRoSyncLevelType.FIELD);
	}
	
	public SynchronizerFieldAuditEvent(String level, Timestamp detailDate, TelviRoSyncAuditEventType detailEvent, 
			String organization, String tableName, String rowKey, String fieldName, String fieldValue) {
		super(level, detailDate, detailEvent, organization, tableName, rowKey);
		setSyncLevel(TelviRoSyncLevelType.FIELD);
		setFieldName(fieldName);
		setFieldValue(fieldValue);
	}

	public SynchronizerFieldAuditEvent(String level, Timestamp detailDate, TelviRoSyncAuditEventType detailEvent, 
			String organization, String tableName, String rowKey) {
		super(level, detailDate, detailEvent, organization, tableName, rowKey);
		setSyncLevel(TelviRoSyncLevelType.FIELD);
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
	
	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(super.toString());
		sb.append(TEXT[0]);
		sb.append(getFieldName());
		sb.append(TEXT[2]);
		// A null or empty value gets TEXT[1]. The value itself is appended only when
		// TelviRoAuditEvent.detailLevel is nonzero, and StringBuffer writes a null as the text
		// null.
		if(getFieldValue() == null || getFieldValue().length() == 0) {
			sb.append(TEXT[1]);
			if(TelviRoAuditEvent.detailLevel != 0)
				sb.append(getFieldValue());
		} else {
			sb.append(getFieldValue());
		}
		
		return sb.toString();
	}
}
