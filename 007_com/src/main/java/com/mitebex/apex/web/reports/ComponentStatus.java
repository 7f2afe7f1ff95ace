/*
 * Represents one component as a map from the three key constants to display strings, and sorts
 * arrays of them in place. The comparator walks the keys in the given order and compares their
 * values ignoring case; the first key that differs decides. Without a given order it uses name,
 * then type, and it returns the same array it was given.
 */
package com.mitebex.apex.web.reports;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class ComponentStatus extends HashMap<String, String> {

    public static final String COMPONENT_NAME = "ComponentName";
    public static final String COMPONENT_TYPE = "ComponentType";
    public static final String COMPONENT_STAUTS = "Status";

    private static final long serialVersionUID = 8408223896281582758L;

    private static class SortComparator implements Comparator<ComponentStatus> {

        private String[] sortOrder = defaultSortOrder;

        public SortComparator(String[] sortOrder) {
            this.sortOrder = sortOrder;
        }

        public int compare(ComponentStatus n1, ComponentStatus n2) {
            int finalResult = 0;

            for (int i = 0; i < sortOrder.length; i++) {
                // Every item must have a value for each key in the order, since a missing one
                // makes get return null and compareToIgnoreCase throw.
                if ((finalResult = n1.get(sortOrder[i]).compareToIgnoreCase(n2.get(sortOrder[i]))) != 0) {
                    return finalResult;
                }
            }
            return finalResult;
        }

    }

    private static String[] defaultSortOrder = { COMPONENT_NAME, COMPONENT_TYPE };

    public static ComponentStatus[] sort(ComponentStatus[] items, String[] sortOrder) {
        if (items == null) {
            return null;
        }
        Arrays.sort(items, new SortComparator((sortOrder == null) ? defaultSortOrder : sortOrder));
        return items;
    }
}
