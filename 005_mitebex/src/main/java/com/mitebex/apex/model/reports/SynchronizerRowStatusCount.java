package com.mitebex.apex.model.reports;

import com.mitebex.apex.audit.TelviRoSyncStatusType;

/**
 * Data object used to populate 'SynchronizerTableAuditRow' object columns.
 */
public class SynchronizerRowStatusCount {

	String organization;
	String tableName;
	TelviRoSyncStatusType status;
	Integer count;

	/**
	 * Constructor.
	 */
	public SynchronizerRowStatusCount(String organization, String tableName, TelviRoSyncStatusType status,
			Long count) {
		this.organization = organization;
		this.tableName = tableName;
		this.status = status;
		// count must be non-null because it is unboxed here, and the Long is narrowed to int
		// through intValue().
		this.count = count.intValue();
	}

	/**
	 * Does this object have the same organization and table name values as the
	 * passed row?
	 */
	public boolean sameAs(SynchronizerTableAuditRow table) {
		// Matching is case-sensitive, unlike the case-insensitive sorting. This object's
		// organization and tableName must be non-null.
		if (getOrganization().equals(table.getOrganization()) && getTableName().equals(table.getTableName()))
			return true;
		return false;
	}

	/**
	 * Set the appropriate 'TelviRoSyncStatusType' related column on the
	 * passed 'SynchronizerTableAuditRow' object.
	 */
	public void setTableValue(SynchronizerTableAuditRow table) {

		// A null status throws NullPointerException. Statuses other than the three below leave the
		// row unchanged.
		switch (getStatus()) {
		case SUCCESS:
			table.setSuccessCount(getCount());
			break;
		case PARTIAL_FAILURE:
			table.setPartialFailureCount(getCount());
			break;
		case FAILURE:
			table.setFailureCount(getCount());
			break;
		default:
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
