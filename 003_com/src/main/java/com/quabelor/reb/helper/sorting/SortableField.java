package com.quabelor.reb.helper.sorting;

/**
 * Marks the enums whose constants name the fields a list or report can be sorted by.
 */
public interface SortableField {
}
