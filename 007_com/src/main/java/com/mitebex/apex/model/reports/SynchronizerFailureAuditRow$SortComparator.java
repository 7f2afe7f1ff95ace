/*
 * Orders synchronizer failure audit rows by one column picked at construction, for sorting report
 * rows either ascending or descending. The constructor fixes the column and direction, and compare
 * dispatches on the column to a case-insensitive text comparison or, for the process date, a
 * natural-order comparison. The row key, field name and field value columns accept null values and
 * rank them below any present value.
 */
package com.mitebex.apex.model.reports;

import java.util.Comparator;

class SynchronizerFailureAuditRow$SortComparator implements Comparator<SynchronizerFailureAuditRow> {
     /**
      * Initial column and direction; the only constructor replaces both with its arguments.
      */
     private SynchronizerFailureAuditRow$SortType sortType      = SynchronizerFailureAuditRow$SortType.SyncAuditEventType;
     private SynchronizerFailureAuditRow$SortOrder sortOrder    = SynchronizerFailureAuditRow$SortOrder.Ascending;

    public SynchronizerFailureAuditRow$SortComparator(SynchronizerFailureAuditRow$SortType sortType, SynchronizerFailureAuditRow$SortOrder sortOrder) {
        this.sortType = sortType;
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(SynchronizerFailureAuditRow o1, SynchronizerFailureAuditRow o2) {
        // Every branch multiplies its raw result by this sign, so descending order is exactly
        // ascending reversed without duplicating comparison code.
        int adjust = (this.sortOrder == SynchronizerFailureAuditRow$SortOrder.Ascending)?1:-1;

        if (this.sortType == SynchronizerFailureAuditRow$SortType.SyncName) {
            return o1.getSynchronizerName().compareToIgnoreCase(o2.getSynchronizerName())*adjust;
        } else if (this.sortType == SynchronizerFailureAuditRow$SortType.SyncAuditEventType) {
            // Compares the text forms case-insensitively, so rows order alphabetically by
            // displayed value rather than by any natural ordering of the value's type.
            return o1.getSyncAuditEventType().toString().compareToIgnoreCase(o2.getSyncAuditEventType().toString())*adjust;
        } else if (this.sortType == SynchronizerFailureAuditRow$SortType.Status) {
            return o1.getStatus().toString().compareToIgnoreCase(o2.getStatus().toString())*adjust;
        } else if (this.sortType == SynchronizerFailureAuditRow$SortType.SyncLevel) {
            return o1.getSyncLevel().toString().compareToIgnoreCase(o2.getSyncLevel().toString())*adjust;
        } else if (this.sortType == SynchronizerFailureAuditRow$SortType.Organization) {
            return o1.getOrganization().compareToIgnoreCase(o2.getOrganization())*adjust;
        } else if (this.sortType == SynchronizerFailureAuditRow$SortType.ProcessDate) {
            // The one column compared with its type's own compareTo rather than as text.
            return o1.getProcessDate().compareTo(o2.getProcessDate())*adjust;
        } else if (this.sortType == SynchronizerFailureAuditRow$SortType.TableName) {
            return o1.getTableName().compareToIgnoreCase(o2.getTableName())*adjust;
        } else if (this.sortType == SynchronizerFailureAuditRow$SortType.RowKey) {
            // Nulls rank lowest: ascending, a null key returns -1 against a present key and sorts
            // first; descending, adjust is -1, so it returns 1 and sorts last.
            if (o1.getRowKey() == null) {
                return (o2.getRowKey() == null) ? 0 : -1*adjust;
            }
            if (o2.getRowKey() == null) {
                return adjust;
            }
            return o1.getRowKey().compareToIgnoreCase(o2.getRowKey())*adjust;
        } else if (this.sortType == SynchronizerFailureAuditRow$SortType.FieldName) {
            if (o1.getFieldName() == null) {
                return (o2.getFieldName() == null) ? 0 : -1*adjust;
            }
            if (o2.getFieldName() == null) {
                return adjust;
            }
            return o1.getFieldName().compareToIgnoreCase(o2.getFieldName())*adjust;
        } else if (this.sortType == SynchronizerFailureAuditRow$SortType.FieldValue) {
            if (o1.getFieldValue() == null) {
                return (o2.getFieldValue() == null) ? 0 : -1*adjust;
            }
            if (o2.getFieldValue() == null) {
                return adjust;
            }
            return o1.getFieldValue().compareToIgnoreCase(o2.getFieldValue())*adjust;
        }
        // A sort type matched by no branch, including null, makes every pair equal, leaving a
        // stable sort's input order unchanged.
        return 0;
    }
}
