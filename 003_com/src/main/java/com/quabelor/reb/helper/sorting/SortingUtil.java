package com.quabelor.reb.helper.sorting;

import java.util.List;
import java.util.Map;

/**
 * Utility methods to aid in data sorting.
 */
public class SortingUtil
{
    private static final String ORDER_BY = " ORDER BY ";
    private static final String SORT_ASC = " ASC ";
    private static final String SORT_DESC = " DESC ";

    /**
     * buildOrderByClause
     *
     * <p>
     * Create an Order By clause as part of an HQL query.
     * </p>
     *
     * @param sortableColumns Column names stored by field name
     * @param sortableField The field used to get the mapped column names used in the ORDER BY clause
     * @param sortingAscending true if sorting in ascending order, false if sorting in descending order
     * @return ORDER BY <sort columns>
     */
    public static StringBuilder buildOrderByClause(Map<SortableField, List<SortableColumn>> sortableColumns,
        SortableField sortableField, boolean sortingAscending)
    {
        StringBuilder sortClause = new StringBuilder();

        // Returns an empty builder when the field is null or has no mapped columns, so callers can
        // append the result without checking. The map itself must not be null.
        if (sortableField != null && sortableColumns.containsKey(sortableField))
        {
            List<SortableColumn> sortingColumns = sortableColumns.get(sortableField);
            sortClause.append(ORDER_BY);
            boolean isFirst = true;

            // Example: columns (alias "p", "name", case-insensitive) and (no alias, "id", own
            // order descending), requested ascending, give " ORDER BY UPPER(p.name) ASC , id DESC
            // ".
            for (SortableColumn c : sortingColumns)
            {
                if (!isFirst)
                {
                    sortClause.append(", ");
                }

                isFirst = false;

                // Only an explicit false wraps the column in UPPER. A null flag is treated as case
                // sensitive.
                if (c.getCaseSensitive() != null && !c.getCaseSensitive()) {
                    sortClause.append("UPPER(");
                }

                if (c.getTableAlias() != null)
                {
                    sortClause.append(c.getTableAlias());
                    sortClause.append(".");
                }

                sortClause.append(c.getColumnName());

                if (c.getCaseSensitive() != null && !c.getCaseSensitive()) {
                    sortClause.append(")");
                }

                // A column's own sort order takes precedence over the requested one
                if (c.getSortingAscending() != null)
                {
                    sortClause.append(c.getSortingAscending().booleanValue() ? SORT_ASC : SORT_DESC);
                }
                else
                {
                    sortClause.append(sortingAscending ? SORT_ASC : SORT_DESC);
                }
            }
        }

        return sortClause;
    }
}
