package com.mitebex.apex.audit;

import java.sql.Timestamp;

public class SynchronizerOrganizationAuditEvent extends SynchronizerAuditEvent {

	private Timestamp processDate;
	private String organization;
	private static final String TEXT = unmask("");

	// Literals are stored XOR-masked with a five-value key.
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		// Each class has its own key, so only this unmask can produce this class's TEXT.
		int[] key = {30, 22, 52, 27, 73};
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}
	
	protected SynchronizerOrganizationAuditEvent() {
		super();
		setSyncLevel(TelviRoSyncLevelType.ORGANIZATION);
	}

	public SynchronizerOrganizationAuditEvent(String level, Timestamp processDate, TelviRoSyncAuditEventType event, String organization) {
		super(level, event);
		setSyncLevel(TelviRoSyncLevelType.ORGANIZATION);
		setProcessDate(processDate);
		setOrganization(organization);
	}

	public SynchronizerOrganizationAuditEvent(String level, Timestamp executeDate, TelviRoSyncAuditEventType execEvent, 
			TelviRoSyncStatusType execStatus, String organization) {
		// The status is set after the four-argument constructor has run, on top of the fields it
		// filled.
		this(level, executeDate, execEvent, organization);
		setStatus(execStatus);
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
	
	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(super.toString());
		sb.append(TEXT);
		sb.append(getOrganization());
		
		return sb.toString();
	}
}
