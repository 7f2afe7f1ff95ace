/*
 * Holds a row count for one organization, table and sync status. sameAs checks whether a
 * SynchronizerTableAuditRow has the same organization and table name, ignoring status.
 * setTableValue writes the count into that row's success, partial-failure or failure counter.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.audit.TelviRoSyncStatusType;

public class SynchronizerRowStatusCount {

	String organization;
	String tableName;
	TelviRoSyncStatusType status;
	Integer count;

	public SynchronizerRowStatusCount(String organization, String tableName, TelviRoSyncStatusType status, Long count) {
		this.organization = organization;
		this.tableName = tableName;
		this.status = status;
		// A null count throws NullPointerException here, and values outside the int range wrap.
		this.count = count.intValue();
	}
	
	public boolean sameAs(SynchronizerTableAuditRow otherRow) {
		if (getOrganization().equals(otherRow.getOrganization()) && getTableName().equals(otherRow.getTableName())) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public void setTableValue(SynchronizerTableAuditRow sattr) {
		// A status other than the three listed leaves the table row unchanged. A null status
		// throws NullPointerException at the switch.
		switch(getStatus()) {
			case SUCCESS:
				sattr.setSuccessCount(getCount());
				break;
			case PARTIAL_FAILURE:
				sattr.setPartialFailureCount(getCount());
				break;
			case FAILURE:
				sattr.setFailureCount(getCount());;
				break;
		}
	}

	public Integer getCount() {
		return count;
	}

	public String getOrganization() {
		return organization;
	}

	public TelviRoSyncStatusType getStatus() {
		return status;
	}

	public String getTableName() {
		return tableName;
	}
	
}
