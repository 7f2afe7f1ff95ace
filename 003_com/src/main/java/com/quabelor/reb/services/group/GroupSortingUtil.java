/*
 * Builds order-by clauses for group listings. Each sortable group field is mapped to columns
 * qualified with the table alias "cov", and the actual clause building is delegated to
 * SortingUtil. The static lists and the map are filled once when the class loads and are only read
 * afterwards.
 */
package com.quabelor.reb.services.group;

import com.quabelor.reb.client.group.GroupSortableField;
import com.quabelor.reb.helper.sorting.SortableColumn;
import com.quabelor.reb.helper.sorting.SortableField;
import com.quabelor.reb.helper.sorting.SortingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupSortingUtil {
	
	private static final String GROUP_TABLE_ALIAS		= "cov";
	
	private static final String COL_NAME 				= "targetName";
	private static final String COL_STATUS 				= "status";
	private static final String COL_COMPLETE 			= "complete";
	
	/**
	 * Each field sorts on exactly one column here; more SortableColumn entries can be added to a
	 * list to sort on several columns for that field.
	 */
	private static final List<SortableColumn> NAME_COLS = new ArrayList<SortableColumn>();
	static {
		NAME_COLS.add(new SortableColumn(GROUP_TABLE_ALIAS, COL_NAME, null, false));					
	}
	
	private static final List<SortableColumn> STATUS_COLS = new ArrayList<SortableColumn>();
	static {
		STATUS_COLS.add(new SortableColumn(GROUP_TABLE_ALIAS, COL_STATUS, null, false));
	}
	
	private static final List<SortableColumn> COMPLETE_COLS = new ArrayList<SortableColumn>();
	static {
		COMPLETE_COLS.add(new SortableColumn(GROUP_TABLE_ALIAS, COL_COMPLETE, null, false));
	}
	
	/**
	 * Only NAME, STATUS and COMPLETE are registered, and each maps to its own single-column list.
	 */
	private static final Map<SortableField, List<SortableColumn>> SORTABLE_COLUMNS = new HashMap<SortableField, List<SortableColumn>>();
	static {
		SORTABLE_COLUMNS.put(GroupSortableField.NAME, NAME_COLS);
		SORTABLE_COLUMNS.put(GroupSortableField.STATUS, STATUS_COLS);
		SORTABLE_COLUMNS.put(GroupSortableField.COMPLETE, COMPLETE_COLS);
	}
	
	/**
	 * Passes the shared field-to-column map, the requested field and the sort direction to
	 * SortingUtil, and returns its builder unchanged.
	 */
	public static StringBuilder buildOrderByClause(SortableField sortableField, boolean sortingAscending) {				
		return SortingUtil.buildOrderByClause(SORTABLE_COLUMNS, sortableField, sortingAscending);
	}
	
}
