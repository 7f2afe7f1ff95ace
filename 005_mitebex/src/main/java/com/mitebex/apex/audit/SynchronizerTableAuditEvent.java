package com.mitebex.apex.audit;

import java.sql.Timestamp;

public class SynchronizerTableAuditEvent extends SynchronizerOrganizationAuditEvent {

	private String tableName;
	private static final String TEXT = unmask("");

	// Literals are stored XOR-masked with a five-value key.
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		// Only this class's TEXT uses this key. The character at index i is XORed with key[i % 5],
		// so index 5 uses 54 again.
		int[] key = {54, 105, 8, 101, 7};
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

	protected SynchronizerTableAuditEvent() {
		super();
		setSyncLevel(TelviRoSyncLevelType.TABLE);
	}

	public SynchronizerTableAuditEvent(String level, Timestamp detailDate, TelviRoSyncAuditEventType detailEvent, 
			String organization, String tableName) {
		super(level, detailDate, detailEvent, organization);
		setSyncLevel(TelviRoSyncLevelType.TABLE);
		setTableName(tableName);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(super.toString());
		sb.append(TEXT);
		// A null table name is written as the text null by StringBuffer.
		sb.append(getTableName());
		return sb.toString();
	}
	
}
