package com.quabelor.reb.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility functions for aggregating data rows into other structures.
 * 
 */
public class AggregationUtil  {
    /**
     * Creates a map keyed on a column that contains a list of all values of a given key.
     * This method does not remove duplicate values.
     *
     * Example:
     *
     * Given Rows:
     * <table>
     *     <tr><td>ColA</td><td>ColB</td><td>ColC</td></tr>
     *     <tr><td>uuid1</td><td>info1</td><td>aval1</td></tr>
     *     <tr><td>uuid1</td><td>info2</td><td>aval2</td></tr>
     *     <tr><td>uuid1</td><td>info3</td><td>aval3</td></tr>
     *     <tr><td>uuid2</td><td>info4</td><td>aval4</td></tr>
     *     <tr><td>uuid2</td><td>info5</td><td>aval5</td></tr>
     *     <tr><td>uuid2</td><td>info6</td><td>aval6</td></tr>
     * </table>
     *
     * Use the following params:
     * <code>listAgg(rowsList, "ColA", "ColC")</code>
     *
     * Result of the call:
     * <code>
     *     {
     *          "uuid1": ["aval1", "aval2", "aval3"],
     *          "uuid2": ["aval4", "aval5", "aval6"]
     *     }
     * </code>
     *
     * Uses an array list to keep the results in the same order returned.
     *
     * @param rows The result set.
     * @param groupByCol Name of the column in each row to use as a key.  Grouping results by the value of the column.
     * @param listCol Name of the column in each row to use as a value.  The value of the column for each row in the result set is included as a list item in the collection for the group.
     * @return Map of grouped results.
     */
    public static Map<String, List<Object>> listAgg(List<Map<String, Object>> rows, String groupByCol, String listCol) {
        // Group order is not kept by the HashMap, but each group's list keeps the order of the
        // rows.
        Map<String, List<Object>> data = new HashMap<String, List<Object>>();
        List<Object> l;
        Object object;
        String id;
        Object value;
        for (Map<String, Object> row : rows) {
            object = row.get(groupByCol);
            // Rows whose group value is null or renders as an empty string are skipped entirely,
            // even if they hold a list value.
            if (object == null || object.toString().isEmpty()) {
                continue;
            }
            id = object.toString();
            // A missing list value is still added, as a null entry.
            value = row.get(listCol);
            // add the value to the list that is already associated with the category
            if (!data.containsKey(id)) {
                l = new ArrayList<Object>();
                l.add(value);
                data.put(id, l);
            } else {
                data.get(id).add(value);
            }
        }
        return data;
    }

    /**
     * Joins each group's values from listAgg with the delimiter. Values must be Strings or null,
     * because any other type fails the cast below.
     */
    public static Map<String, String> stringAgg(List<Map<String, Object>> rows, String groupByCol, String listCol, String delimiter) {
		Map<String, String> data = new HashMap<String, String>();
		Map<String, List<Object>> listData = listAgg(rows, groupByCol, listCol);
		for(Map.Entry<String, List<Object>> item : listData.entrySet()) {
			String s = "";
			boolean firstEntry = true;
			for(Object o : item.getValue()) {
				if (!firstEntry) {
					// The delimiter goes before every item but the first, so a one-item group has
					// none.
					s += delimiter;
				}
				if (null == o) {
					// Null becomes an empty item, so its delimiters remain: [a, null, b] joined
					// with "," gives "a,,b".
					o = "";
				}			
				s += (String) o;
				firstEntry = false;
			}
			data.put(item.getKey(), s);
		}
		return data;
	}
    /**
     * pivotEavRows creates nested maps from rows containing an EAV (entity/attribute/value) helpful for situations where a row needs children mapped in a nested collection.  
     * @param rows rows containing the entity/attribute/value mappings.
     * @param pivotCol names the column in each row to use as a key in the parent Map
     * @param objectCol names the column in each row to use as a key in a child Map
     * @param objectValueCol names the column in each row to use as the value mapped in the child Map
     * @return a Map of Maps where the outer map is keyed by the entity/pivot value and the inner map contains a mapping of attribute keys to their values.
     */
    public static Map<String, Map<String, String>> pivotEavRows(List<Map<Object, String>> rows, String pivotCol, String objectCol, String objectValueCol) {
        Map<String, Map<String, String>> data = new HashMap<String, Map<String, String>>();

        for(Map<Object, String> map : rows) {
            Object object = map.get(pivotCol);
            if (object == null || object.toString().isEmpty()) {
                continue;
            }
            final String id = object.toString();
            final String k = map.get(objectCol);
            // Rows without an attribute name are dropped. A row with a name but a null value is
            // still stored.
            if (k == null || k.isEmpty()) {
                continue;
            }
            final String v = map.get(objectValueCol);

            Map<String, String> entity = data.get(id);
            if (entity == null) {
                entity = new HashMap<String,String>();
            }

            // A later row with the same entity and attribute replaces the earlier value.
            entity.put(k, v);

            data.put(id, entity);
        }

        return data;
    }
}
