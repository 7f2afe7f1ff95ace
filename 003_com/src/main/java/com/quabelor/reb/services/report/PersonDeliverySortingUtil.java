/*
 * Turns a sort field of the person delivery report into an ORDER BY clause by looking up its
 * columns in a static map and handing them to SortingUtil. The map is filled once, when the class
 * loads, and nothing in this class changes it afterwards.
 */
package com.quabelor.reb.services.report;

import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportSortableField;
import com.quabelor.reb.helper.sorting.SortableColumn;
import com.quabelor.reb.helper.sorting.SortableField;
import com.quabelor.reb.helper.sorting.SortingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the sort fields of the person delivery report to the columns of its native query, where
 * the PERSONS table is joined as "ps".
 */
public class PersonDeliverySortingUtil {

    private static final String PERSON_TABLE_ALIAS = "ps";

    private static final String COL_LAST_NAME = "LAST_NAME";
    private static final String COL_FIRST_NAME = "FIRST_NAME";

    private static final Map<SortableField, List<SortableColumn>> SORTABLE_COLUMNS = new HashMap<SortableField, List<SortableColumn>>();

    static {
        // Persons sort by last name, then first name, ignoring case.
        List<SortableColumn> personNameCols = new ArrayList<SortableColumn>();
        // List order sets precedence: persons with the same last name are ordered by first name.
        personNameCols.add(new SortableColumn(PERSON_TABLE_ALIAS, COL_LAST_NAME, null, false));
        personNameCols.add(new SortableColumn(PERSON_TABLE_ALIAS, COL_FIRST_NAME, null, false));
        SORTABLE_COLUMNS.put(PersonDeliveryReportSortableField.PERSON_NAME, personNameCols);
    }

    /**
     * Private so the class is used only through its static method.
     */
    private PersonDeliverySortingUtil() {
    }

    public static StringBuilder buildOrderByClause(SortableField sortableField, boolean sortingAscending) {
        return SortingUtil.buildOrderByClause(SORTABLE_COLUMNS, sortableField, sortingAscending);
    }
}
