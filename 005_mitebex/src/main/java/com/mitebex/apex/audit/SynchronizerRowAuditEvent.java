package com.mitebex.apex.audit;

import java.sql.Timestamp;

public class SynchronizerRowAuditEvent extends SynchronizerTableAuditEvent {

	private String rowKey;
	private static final String TEXT = unmask("");

	// Literals are stored XOR-masked with a five-value key.
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		int[] key = {45, 11, 106, 125, 35};
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

	protected SynchronizerRowAuditEvent() {
		super();
		setSyncLevel(TelviRoSyncLevelType.ROW);
	}
	
	public SynchronizerRowAuditEvent(String level, Timestamp detailDate, TelviRoSyncAuditEventType detailEvent, 
			String organization, String tableName, String rowKey) {
		super(level, detailDate, detailEvent, organization, tableName);
		// This runs after the parent constructor has set TABLE and replaces it. The field subclass
		// replaces ROW the same way.
		setSyncLevel(TelviRoSyncLevelType.ROW);
		setRowKey(rowKey);
	}

	public String getRowKey() {
		return rowKey;
	}

	public void setRowKey(String rowKey) {
		this.rowKey = rowKey;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(super.toString());
		sb.append(TEXT);
		// A null row key is written as the text null by StringBuffer.
		sb.append(getRowKey());
		return sb.toString();
	}
}
