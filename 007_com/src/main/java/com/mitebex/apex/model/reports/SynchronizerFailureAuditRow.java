/*
 * Holds one failure entry from a synchronizer audit: which synchronizer, event type, status,
 * level, organization, processing date and table. It also carries an optional row key, field name,
 * field value and an audit message, and sorts arrays of such entries. Values are set only through
 * the three public constructors, which chain so that each longer one calls the shorter one and
 * then adds its extra fields; there are no setters. The static sort defaults to SyncAuditEventType
 * and Ascending, then sorts the caller's array in place with SortComparator and returns it.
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

	public static enum SortType {
		SyncName, SyncAuditEventType, Status, SyncLevel, Organization, ProcessDate, TableName, RowKey, FieldName, FieldValue
	}

	public static enum SortOrder {
		Ascending, Descending
	}

	static class SortComparator implements Comparator<SynchronizerFailureAuditRow> {

		/**
		 * The constructor overwrites these starting values even with null. A null sortType matches
		 * no branch in compare, so every pair compares as equal.
		 */
		private SortType sortType = SortType.SyncAuditEventType;
		private SortOrder sortOrder = SortOrder.Ascending;

		public SortComparator(SortType sortType, SortOrder sortOrder) {
			this.sortType = sortType;
			this.sortOrder = sortOrder;
		}

		public int compare(SynchronizerFailureAuditRow o1, SynchronizerFailureAuditRow o2) {
			int result = 0;

			// Ascending results are multiplied by -1 for descending order. The first seven keys
			// are read without null checks, so a null value in the chosen field throws
			// NullPointerException.
			int multiplier = (sortOrder == SortOrder.Ascending ? 1 : -1);

			if (sortType == SortType.SyncName) {
				result = o1.getSynchronizerName().compareToIgnoreCase(o2.getSynchronizerName()) * multiplier;
			} else if (sortType == SortType.SyncAuditEventType) {
				// Enum-typed keys (event type, status, level) are compared by their toString text
				// ignoring case, not by declaration order.
				result = o1.getSyncAuditEventType().toString()
						.compareToIgnoreCase(o2.getSyncAuditEventType().toString()) * multiplier;
			} else if (sortType == SortType.Status) {
				result = o1.getStatus().toString().compareToIgnoreCase(o2.getStatus().toString()) * multiplier;
			} else if (sortType == SortType.SyncLevel) {
				result = o1.getSyncLevel().toString().compareToIgnoreCase(o2.getSyncLevel().toString()) * multiplier;
			} else if (sortType == SortType.Organization) {
				result = o1.getOrganization().compareToIgnoreCase(o2.getOrganization()) * multiplier;
			} else if (sortType == SortType.ProcessDate) {
				// Process dates are compared chronologically through Date.compareTo.
				result = o1.getProcessDate().compareTo(o2.getProcessDate()) * multiplier;
			} else if (sortType == SortType.TableName) {
				result = o1.getTableName().compareToIgnoreCase(o2.getTableName()) * multiplier;
			} else if (sortType == SortType.RowKey) {
				// The row key may be null, since the eight-argument constructor leaves it unset.
				// Null sorts before any key when ascending and after when descending. For example,
				// o1 null and o2 "A" gives -1 times 1 = -1 ascending, and -1 times -1 = 1
				// descending, which puts o1 last.
				if (o1.getRowKey() == null)
					result = (o2.getRowKey() == null ? 0 : -1) * multiplier;
				else if (o2.getRowKey() == null)
					result = multiplier;
				else
					result = o1.getRowKey().compareToIgnoreCase(o2.getRowKey()) * multiplier;
			} else if (sortType == SortType.FieldName) {
				// Field name and field value follow the same null-first-when-ascending rule, since
				// only the eleven-argument constructor sets them.
				if (o1.getFieldName() == null)
					result = (o2.getFieldName() == null ? 0 : -1) * multiplier;
				else if (o2.getFieldName() == null)
					result = multiplier;
				else
					result = o1.getFieldName().compareToIgnoreCase(o2.getFieldName()) * multiplier;
			} else if (sortType == SortType.FieldValue) {
				if (o1.getFieldValue() == null)
					result = (o2.getFieldValue() == null ? 0 : -1) * multiplier;
				else if (o2.getFieldValue() == null)
					result = multiplier;
				else
					result = o1.getFieldValue().compareToIgnoreCase(o2.getFieldValue()) * multiplier;
			}

			return result;
		}

	}

	private String synchronizerName;
	private TelviRoSyncAuditEventType syncAuditEventType;
	private TelviRoSyncStatusType status;
	private TelviRoSyncLevelType syncLevel;
	private String organization;
	private java.util.Date processDate;
	private String tableName;
	private String rowKey;
	private String fieldName;
	private String fieldValue;
	/**
	 * Kept on the row but not offered as a sort key.
	 */
	private String auditMessage;

	/**
	 * Only reachable through this() in the eight-argument constructor, so every row passes through
	 * that constructor.
	 */
	private SynchronizerFailureAuditRow() {
	}

    public SynchronizerFailureAuditRow(String synchronizerName, TelviRoSyncAuditEventType syncAuditEventType, TelviRoSyncStatusType status, TelviRoSyncLevelType syncLevel, String organization, java.util.Date processDate, String tableName,
            String auditMessage) {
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

	public SynchronizerFailureAuditRow(String synchronizerName, TelviRoSyncAuditEventType syncAuditEventType, TelviRoSyncStatusType status, TelviRoSyncLevelType syncLevel, String organization, java.util.Date processDate,
			String tableName, String auditMessage, String rowKey) {
		// Delegates the shared eight values, keeping the argument order in which auditMessage
		// comes before rowKey.
		this(synchronizerName, syncAuditEventType, status, syncLevel, organization, processDate, tableName, auditMessage);
		this.rowKey = rowKey;
	}

	public SynchronizerFailureAuditRow(String synchronizerName, TelviRoSyncAuditEventType syncAuditEventType, TelviRoSyncStatusType status, TelviRoSyncLevelType syncLevel, String organization, java.util.Date processDate,
			String tableName, String auditMessage, String rowKey, String fieldName, String fieldValue) {
		this(synchronizerName, syncAuditEventType, status, syncLevel, organization, processDate, tableName, auditMessage, rowKey);
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	/**
	 * FieldName
	 * 
	 * @return
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * FieldValue
	 * 
	 * @return
	 */
	public String getFieldValue() {
		return fieldValue;
	}

	/**
	 * Organization
	 * 
	 * @return
	 */
	public String getOrganization() {
		return organization;
	}

	/**
	 * ProcessDate
	 * 
	 * @return
	 */
	public java.util.Date getProcessDate() {
		return processDate;
	}

	/**
	 * RowKey
	 * 
	 * @return
	 */
	public String getRowKey() {
		return rowKey;
	}

	/**
	 * Status
	 * 
	 * @return
	 */
	public TelviRoSyncStatusType getStatus() {
		return status;
	}

	/**
	 * SyncAuditEventType
	 * 
	 * @return
	 */
	public TelviRoSyncAuditEventType getSyncAuditEventType() {
		return syncAuditEventType;
	}

	/**
	 * SyncLevel
	 * 
	 * @return
	 */
	public TelviRoSyncLevelType getSyncLevel() {
		return syncLevel;
	}

	/**
	 * TableName
	 * 
	 * @return
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Synchronizer Name
	 * 
	 * @return
	 */
	public String getSynchronizerName() {
		return synchronizerName;
	}

	/**
	 * Sorts a list of SynchronizerFailureAuditRows
	 * 
	 * @param input
	 * @param sortType
	 * @param sortOrder
	 * @return
	 */
	public static SynchronizerFailureAuditRow[] sort(SynchronizerFailureAuditRow[] input, SortType sortType, SortOrder sortOrder) {
		if (input == null) {
			return null;
		}

		// Default to SyncAuditEventType and Ascending
		if (sortType == null) {
			sortType = SortType.SyncAuditEventType;
		}
		if (sortOrder == null) {
			sortOrder = SortOrder.Ascending;
		}

		// Sorts the given array in place, so the caller's array reference is returned rather than
		// a copy.
		Arrays.sort(input, new SortComparator(sortType, sortOrder));

		return input;
	}

	public String getAuditMessage() {
		return auditMessage;
	}

}
