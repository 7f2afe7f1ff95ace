/*
 * Holds one per-table synchronizer report row: name, direction, organization, process date, table,
 * table status and success, failure and partial-failure counts. The counts start at zero and are
 * filled in through setters. For example, SynchronizerRowStatusCount.setTableValue picks the count
 * setter that matches its status. The static sort orders an array of rows in place by one column,
 * with SortComparator reversing the order for descending.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncStatusType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class SynchronizerTableAuditRow extends TelviRoObject {

	private String synchronizerName;
	private String direction;
	private String organization;
	private Date processDate;
	private String tableName;
	private TelviRoSyncStatusType tableStatus;
	private int successCount;
	private int failureCount;
	private int partialFailureCount;

	/**
	 * Compares rows on the selected column. Text columns ignore case, the status uses its text,
	 * the date is chronological and the counts are numeric.
	 */
	private static class SortComparator implements Comparator<SynchronizerTableAuditRow> {
		/**
		 * Always replaced by the constructor. The defaults that actually apply, Organization and
		 * Ascending, are substituted for nulls in sort.
		 */
		private SortType sortType = SortType.Organization;
		private SortOrder sortOrder = SortOrder.Ascending;

		public SortComparator(SortType sortType, SortOrder sortOrder) {
			this.sortType = sortType;
			this.sortOrder = sortOrder;
		}

		@Override
		public int compare(SynchronizerTableAuditRow n1, SynchronizerTableAuditRow n2) {
			// A multiplier of -1 flips every branch result to give descending order.
			int orderMultiplier = (sortOrder == SortOrder.Ascending ? 1 : -1);
			if (sortType == SortType.Name) {
				return (n1.getSynchronizerName().compareToIgnoreCase(n2.getSynchronizerName()) * orderMultiplier);
			} else if (sortType == SortType.Organization) {
				return (n1.getOrganization().compareToIgnoreCase(n2.getOrganization()) * orderMultiplier);
			} else if (sortType == SortType.ProcessDate) {
				return (n1.getProcessDate().compareTo(n2.getProcessDate())) * orderMultiplier;
			} else if (sortType == SortType.TableName) {
				return (n1.getTableName().compareToIgnoreCase(n2.getTableName())) * orderMultiplier;
			} else if (sortType == SortType.TableStatus) {
				return (n1.getTableStatus().toString().compareToIgnoreCase(n2.getTableStatus().toString()))
						* orderMultiplier;
			} else if (sortType == SortType.SuccessCount) {
				// Integer.compare orders counts numerically, so 9 comes before 10, unlike a text
				// comparison.
				return (Integer.compare(n1.getSuccessCount(), n2.getSuccessCount()) * orderMultiplier);
			} else if (sortType == SortType.FailureCount) {
				return (Integer.compare(n1.getFailureCount(), n2.getFailureCount()) * orderMultiplier);
			} else if (sortType == SortType.PartialFailureCount) {
				return (Integer.compare(n1.getPartialFailureCount(), n2.getPartialFailureCount())) * orderMultiplier;
			}
			// Unreachable through sort, since every one of the eight SortType constants has a
			// branch above and sort never passes null.
			return 0;
		}
	}

	public enum SortOrder {
		Ascending, Descending
	}

	public enum SortType {
		/**
		 * Direction has no constant here, so rows cannot be sorted by it.
		 */
		Name, Organization, ProcessDate, TableName, TableStatus, SuccessCount, FailureCount, PartialFailureCount
	}

	public SynchronizerTableAuditRow() {
		super();
	}

	/**
	 * Leaves all three counts at 0; a count stays 0 unless its setter is called afterwards.
	 */
	public SynchronizerTableAuditRow(String synchronizerName, String direction, String organization, Date processDate,
			String tableName, TelviRoSyncStatusType tableStatus) {
		this();
		this.setSynchronizerName(synchronizerName);
		this.setDirection(direction);
		this.setOrganization(organization);
		this.setProcessDate(processDate);
		this.setTableName(tableName);
		this.setTableStatus(tableStatus);
	}

	public String getSynchronizerName() {
		return synchronizerName;
	}

	public void setSynchronizerName(String synchronizerName) {
		this.synchronizerName = synchronizerName;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public int getPartialFailureCount() {
		return partialFailureCount;
	}

	public void setPartialFailureCount(int partialFailureCount) {
		this.partialFailureCount = partialFailureCount;
	}

	public Date getProcessDate() {
		return processDate;
	}

	public void setProcessDate(Date processDate) {
		this.processDate = processDate;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public TelviRoSyncStatusType getTableStatus() {
		return tableStatus;
	}

	public void setTableStatus(TelviRoSyncStatusType tableStatus) {
		this.tableStatus = tableStatus;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	/**
	 * Reorders the given array in place and returns it, or returns null for a null array. Sorting
	 * is stable, so equal rows keep their earlier order, for example when sorting by one column
	 * after another.
	 */
	public static SynchronizerTableAuditRow[] sort(SynchronizerTableAuditRow[] items, SortType sortType,
			SortOrder sortOrder) {

		if (items == null)
			return null;

		Arrays.sort(items, new SortComparator((sortType == null ? SortType.Organization : sortType),
				(sortOrder == null ? SortOrder.Ascending : sortOrder)));
		return items;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

}
