/*
 * Turns a user sort choice into an ORDER BY clause by passing the chosen field, the direction and
 * a fixed field-to-columns map to SortingUtil. The column lists and the map are filled once in the
 * static block, and no shown code changes them afterwards, so every call reads the same mapping.
 * Each column is named by a prefix constant plus a column-name constant.
 */
package com.quabelor.reb.services.user;

import com.quabelor.reb.client.user.UserSortableField;
import com.quabelor.reb.helper.sorting.SortableColumn;
import com.quabelor.reb.helper.sorting.SortableField;
import com.quabelor.reb.helper.sorting.SortingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSortingUtil
{
	private static final String PERSON_TABLE_ALIAS = "pn";
	private static final String RECIPIENTS_TABLE_ALIAS = "rc";
	private static final String SITE_TABLE_ALIAS = "st";

	private static final String TIME_ZONE_TABLE_ALIAS = "tz";
	
	private static final String COL_FIRST_NAME = "firstName";
	private static final String COL_LAST_NAME = "lastName";
	
	private static final String COL_TARGET_NAME = "targetName";
	
	private static final String COL_SITE = "name";
	
	private static final String COL_TIME_ZONE = "name";
	
	private static final List<SortableColumn> PERSON_NAME_COLS = new ArrayList<SortableColumn>();
	private static final List<SortableColumn> USER_ID_COLS;
	private static final List<SortableColumn> SITE_COLS;

	private static final List<SortableColumn> TIME_ZONE_COLS;
	
	private static final Map<SortableField, List<SortableColumn>> SORTABLE_COLUMNS;
	
	/**
	 * PERSON_NAME sorts on two columns, firstName then lastName, in the order they are added.
	 * USER_ID, SITE and TIME_ZONE each sort on one column.
	 */
	static
	{
		PERSON_NAME_COLS.add(new SortableColumn(PERSON_TABLE_ALIAS, COL_FIRST_NAME, null, false));
		PERSON_NAME_COLS.add(new SortableColumn(PERSON_TABLE_ALIAS, COL_LAST_NAME, null, false));

		USER_ID_COLS = new ArrayList<SortableColumn>();
		USER_ID_COLS.add(new SortableColumn(PERSON_TABLE_ALIAS, COL_TARGET_NAME, null, false));

		SITE_COLS = new ArrayList<SortableColumn>();
		// Site and time zone both use the column "name" and differ only by prefix, "st" versus
		// "tz".
		SITE_COLS.add(new SortableColumn(SITE_TABLE_ALIAS, COL_SITE, null, false));

		TIME_ZONE_COLS = new ArrayList<SortableColumn>();
		TIME_ZONE_COLS.add(new SortableColumn(TIME_ZONE_TABLE_ALIAS, COL_TIME_ZONE));
		
		SORTABLE_COLUMNS = new HashMap<SortableField, List<SortableColumn>>();
		SORTABLE_COLUMNS.put(UserSortableField.PERSON_NAME, PERSON_NAME_COLS);
		SORTABLE_COLUMNS.put(UserSortableField.USER_ID, USER_ID_COLS);
		SORTABLE_COLUMNS.put(UserSortableField.SITE, SITE_COLS);

		SORTABLE_COLUMNS.put(UserSortableField.TIME_ZONE, TIME_ZONE_COLS);
	}
	
	/**
	 * Returns the StringBuilder that SortingUtil builds, with the ascending flag passed through
	 * unchanged.
	 */
	public static StringBuilder buildOrderByClause(SortableField sortableField, boolean sortingAscending)
	{
		return SortingUtil.buildOrderByClause(SORTABLE_COLUMNS, sortableField, sortingAscending);
	}
}
