/*
 * Orders SynchronizerFailureAuditRow objects by one chosen column, in ascending or descending
 * order, for sorting report rows. The constructor fixes the column and direction, and compare
 * picks the matching getter pair and compares the two rows on it.
 */
package com.mitebex.apex.model.reports;

import java.util.Comparator;

/**
 * Comparator for sorting SynchronizerFailureAuditRow objects
 */
class SynchronizerFailureAuditRow$SortComparator implements Comparator<SynchronizerFailureAuditRow>	{
	public SynchronizerFailureAuditRow$SortComparator(SynchronizerFailureAuditRow$SortType sortType, SynchronizerFailureAuditRow$SortOrder sortOrder) {
		this.sortType = sortType;
		this.sortOrder = sortOrder;
	}
	@Override
	public int compare(SynchronizerFailureAuditRow row, SynchronizerFailureAuditRow other) {
		int rc = 0;
		// The direction multiplier flips every result. For example, in descending order, "a"
		// against "B" gives a negative case-insensitive result, times -1 gives a positive one, so
		// "B" sorts first.
		int ind = sortOrder == SynchronizerFailureAuditRow$SortOrder.Ascending ? 1 : -1;
		if (sortType == SynchronizerFailureAuditRow$SortType.SyncName) { 
			rc = row.getSynchronizerName().compareToIgnoreCase(other.getSynchronizerName()) * ind;
		} else if (sortType == SynchronizerFailureAuditRow$SortType.SyncAuditEventType) {
			// These values are compared by their toString text, ignoring case, so the order is
			// alphabetical by that text.
			rc = row.getSyncAuditEventType().toString().compareToIgnoreCase(other.getSyncAuditEventType().toString()) * ind;
		} else if (sortType == SynchronizerFailureAuditRow$SortType.Status) {
			rc = row.getStatus().toString().compareToIgnoreCase(other.getStatus().toString()) * ind;
		} else if (sortType == SynchronizerFailureAuditRow$SortType.SyncLevel) {
			rc = row.getSyncLevel().toString().compareToIgnoreCase(other.getSyncLevel().toString()) * ind;
		} else if (sortType == SynchronizerFailureAuditRow$SortType.Organization) {
			rc = row.getOrganization().compareToIgnoreCase(other.getOrganization()) * ind;
		} else if (sortType == SynchronizerFailureAuditRow$SortType.ProcessDate) {
			// Process dates use their natural compareTo order, not case-insensitive text.
			rc = row.getProcessDate().compareTo(other.getProcessDate()) * ind;
		} else if (sortType == SynchronizerFailureAuditRow$SortType.TableName) {
			rc = row.getTableName().compareToIgnoreCase(other.getTableName()) * ind;
		} else if (sortType == SynchronizerFailureAuditRow$SortType.RowKey) {
			// A null key on the first row yields -1 * ind whatever the other row holds, so in
			// ascending order that row sorts first.
			rc = (row.getRowKey() == null ? -1 * ind : row.getRowKey().compareToIgnoreCase(other.getRowKey()) * ind);
		} else if (sortType == SynchronizerFailureAuditRow$SortType.FieldName) {
			rc = (row.getFieldName() == null ? -1 * ind : row.getFieldName().compareToIgnoreCase(other.getFieldName()) * ind);
		} else if (sortType == SynchronizerFailureAuditRow$SortType.FieldValue) {
			rc = (row.getFieldValue() == null ? -1 * ind : row.getFieldValue().compareToIgnoreCase(other.getFieldValue()) * ind);
		}
		// If no branch matches the sort type, rc stays 0 and every pair compares equal.
		return rc;
	}
	
	private SynchronizerFailureAuditRow$SortType sortType = SynchronizerFailureAuditRow$SortType.SyncAuditEventType;
	private SynchronizerFailureAuditRow$SortOrder sortOrder = SynchronizerFailureAuditRow$SortOrder.Ascending;
}
