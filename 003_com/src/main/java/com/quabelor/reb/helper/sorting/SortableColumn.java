/*
 * Describes one sort column and cannot be changed: all four fields are final and set once through
 * the chained constructors, which fill any missing argument with null. Nothing here builds SQL;
 * the code reading these getters applies the alias, order and case rules.
 */
package com.quabelor.reb.helper.sorting;

/**
 * One column of an ORDER BY clause: optional table alias, column name, an optional fixed sort
 * order (null follows the requested order) and whether the column compares case sensitively
 * (false sorts on UPPER(column)).
 */
public class SortableColumn {

    private final String tableAlias;
    private final String columnName;
    private final Boolean sortingAscending;
    private final Boolean caseSensitive;

    public SortableColumn(String tableAlias, String columnName) {
        // Both optional values become null, and what a null caseSensitive means is decided by the
        // code that reads it.
        this(tableAlias, columnName, null, null);
    }

    public SortableColumn(String tableAlias, String columnName, Boolean sortingAscending) {
        this(tableAlias, columnName, sortingAscending, null);
    }

    public SortableColumn(String tableAlias, String columnName, Boolean sortingAscending, Boolean caseSensitive) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.sortingAscending = sortingAscending;
        this.caseSensitive = caseSensitive;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public Boolean getSortingAscending() {
        return sortingAscending;
    }

    public Boolean getCaseSensitive() {
        return caseSensitive;
    }
}
