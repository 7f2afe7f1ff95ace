/*
 * Holds one synchronizer failure audit entry: the synchronizer, event type, status, level,
 * organization, process date and table, plus an optional row key and field name and value. Fields
 * are set only by the three chained constructors and there are no setters, so a row does not
 * change after it is built. The static sort orders an array of rows in place by one chosen column.
 * It builds a SortComparator for that column and direction and passes it to Arrays.sort.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class SynchronizerFailureAuditRow extends TelviRoObject {

	private String synchronizerName;
	private TelviRoSyncAuditEventType syncAuditEventType;
	private TelviRoSyncStatusType status;
	private TelviRoSyncLevelType syncLevel;
	private String organization;
	private Date processDate;
	private String tableName;
	private String auditMessage;
	private String rowKey;
	private String fieldName;
	private String fieldValue;

	/**
	 * Compares two rows on a single column and negates the result for descending order.
	 */
	private static class SortComparator implements Comparator<SynchronizerFailureAuditRow> {
		/**
		 * These initial values are always overwritten by the constructor. The real defaults come
		 * from sort, which uses SyncAuditEventType and Ascending in place of null arguments.
		 */
		private SortType sortType = SortType.SyncAuditEventType;
		private SortOrder sortOrder = SortOrder.Ascending;

		public SortComparator(SortType sortType, SortOrder sortOrder) {
			this.sortType = sortType;
			this.sortOrder = sortOrder;
		}

		@Override
		public int compare(SynchronizerFailureAuditRow n1, SynchronizerFailureAuditRow n2) {
			// Multiplying by -1 reverses every branch's result. This includes the null ordering
			// below, so nulls come first ascending and last descending.
			int orderMultiplier = (sortOrder == SortOrder.Ascending ? 1 : -1);
			if (sortType == SortType.SyncName) {
				return (n1.getSynchronizerName().compareToIgnoreCase(n2.getSynchronizerName()) * orderMultiplier);
			} else if (sortType == SortType.SyncAuditEventType) {
				// Enum values are compared by their text, ignoring case, not by their declaration
				// order.
				return (n1.getSyncAuditEventType().toString().compareToIgnoreCase(n2.getSyncAuditEventType().toString())
						* orderMultiplier);
			} else if (sortType == SortType.Status) {
				return (n1.getStatus().toString().compareToIgnoreCase(n2.getStatus().toString()) * orderMultiplier);
			} else if (sortType == SortType.SyncLevel) {
				return (n1.getSyncLevel().toString().compareToIgnoreCase(n2.getSyncLevel().toString()) * orderMultiplier);
			} else if (sortType == SortType.Organization) {
				return (n1.getOrganization().compareToIgnoreCase(n2.getOrganization()) * orderMultiplier);
			} else if (sortType == SortType.ProcessDate) {
				// Dates compare chronologically, so the earliest date comes first when ascending.
				return (n1.getProcessDate().compareTo(n2.getProcessDate())) * orderMultiplier;
			} else if (sortType == SortType.TableName) {
				return (n1.getTableName().compareToIgnoreCase(n2.getTableName())) * orderMultiplier;
			} else if (sortType == SortType.RowKey) {
				// null values sort first
				if (n1.getRowKey() == null)
					return (n2.getRowKey() == null ? 0 : -1) * orderMultiplier;
				// n1 is non-null here and n2 is null, so n1 sorts after n2. For example, ascending
				// with n1 "A" and n2 null returns 1, and descending returns -1.
				if (n2.getRowKey() == null)
					return orderMultiplier;
				return (n1.getRowKey().compareToIgnoreCase(n2.getRowKey()) * orderMultiplier);
			} else if (sortType == SortType.FieldName) {
				if (n1.getFieldName() == null)
					return (n2.getFieldName() == null ? 0 : -1) * orderMultiplier;
				if (n2.getFieldName() == null)
					return orderMultiplier;
				return (n1.getFieldName().compareToIgnoreCase(n2.getFieldName()) * orderMultiplier);
			} else if (sortType == SortType.FieldValue) {
				if (n1.getFieldValue() == null)
					return (n2.getFieldValue() == null ? 0 : -1) * orderMultiplier;
				if (n2.getFieldValue() == null)
					return orderMultiplier;
				return (n1.getFieldValue().compareToIgnoreCase(n2.getFieldValue()) * orderMultiplier);
			}
			// Not reached through sort, because it always passes a non-null type and each of the
			// ten SortType constants has a branch above.
			return 0;
		}
	}

	public enum SortOrder {
		Ascending, Descending
	}

	public enum SortType {
		SyncName, SyncAuditEventType, Status, SyncLevel, Organization, ProcessDate, TableName, RowKey, FieldName, FieldValue
	}

	/**
	 * Reachable only through this() in the public constructors, so rows are always built with the
	 * core fields.
	 */
	private SynchronizerFailureAuditRow() {

	}

	public SynchronizerFailureAuditRow(String synchronizerName, TelviRoSyncAuditEventType syncAuditEventType,
			TelviRoSyncStatusType status, TelviRoSyncLevelType syncLevel, String organization, Date processDate,
			String tableName, String auditMessage) {
		this();
		this.synchronizerName = synchronizerName;
		this.syncAuditEventType = syncAuditEventType;
		this.status = status;
		this.syncLevel = syncLevel;
		this.organization = organization;
		this.processDate = processDate;
		this.tableName = tableName;
		this.auditMessage = auditMessage;
	}

	/**
	 * Chains to the core constructor and adds the row key; fieldName and fieldValue stay null.
	 */
	public SynchronizerFailureAuditRow(String synchronizerName, TelviRoSyncAuditEventType syncAuditEventType,
			TelviRoSyncStatusType status, TelviRoSyncLevelType syncLevel, String organization, Date processDate,
			String tableName, String auditMessage, String rowKey) {
		this(synchronizerName, syncAuditEventType, status, syncLevel, organization, processDate, tableName,
				auditMessage);
		this.rowKey = rowKey;
	}

	/**
	 * Full form; each shorter constructor leaves the trailing fields null, which the comparator's
	 * null-first branches handle.
	 */
	public SynchronizerFailureAuditRow(String synchronizerName, TelviRoSyncAuditEventType syncAuditEventType,
			TelviRoSyncStatusType status, TelviRoSyncLevelType syncLevel, String organization, Date processDate,
			String tableName, String auditMessage, String rowKey, String fieldName, String fieldValue) {
		this(synchronizerName, syncAuditEventType, status, syncLevel, organization, processDate, tableName,
				auditMessage, rowKey);
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public String getOrganization() {
		return organization;
	}

	public Date getProcessDate() {
		return processDate;
	}

	public String getRowKey() {
		return rowKey;
	}

	public TelviRoSyncStatusType getStatus() {
		return status;
	}

	public TelviRoSyncAuditEventType getSyncAuditEventType() {
		return syncAuditEventType;
	}

	public TelviRoSyncLevelType getSyncLevel() {
		return syncLevel;
	}

	public String getTableName() {
		return tableName;
	}

	public String getSynchronizerName() {
		return synchronizerName;
	}

	/**
	 * Sorts the caller's array itself and returns that same reference, or null for a null array.
	 * Arrays.sort on objects is stable, so rows that compare equal keep their previous relative
	 * order.
	 */
	public static SynchronizerFailureAuditRow[] sort(SynchronizerFailureAuditRow[] items, SortType sortType,
			SortOrder sortOrder) {

		if (items == null)
			return null;

		Arrays.sort(items, new SortComparator((sortType == null ? SortType.SyncAuditEventType : sortType),
				(sortOrder == null ? SortOrder.Ascending : sortOrder)));
		return items;
	}

	public String getAuditMessage() {
		return auditMessage;
	}
}
