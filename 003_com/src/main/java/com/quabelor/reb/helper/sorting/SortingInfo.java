/*
 * Pairs a SortableField constant with a direction for one page request, storing and returning them
 * without checks. A new object sorts ascending by default, while sortingField stays null until
 * set, so a reader must handle the case with no field.
 */
package com.quabelor.reb.helper.sorting;

import java.io.Serializable;

/**
 * The field a report page is sorted by and the direction.
 */
public class SortingInfo implements Serializable {

    private static final long serialVersionUID = 2358016236021771046L;

    private SortableField sortingField;
    /**
     * Starts as true, so an object built with the no-argument constructor and filled by setters
     * sorts ascending unless told otherwise.
     */
    private boolean sortingAscending = true;

    public SortingInfo() {
        super();
    }

    public SortingInfo(SortableField sortingField, boolean sortingAscending) {
        this.sortingField = sortingField;
        this.sortingAscending = sortingAscending;
    }

    public SortableField getSortingField() {
        return sortingField;
    }

    public void setSortingField(SortableField sortingField) {
        this.sortingField = sortingField;
    }

    public boolean isSortingAscending() {
        return sortingAscending;
    }

    public void setSortingAscending(boolean sortingAscending) {
        this.sortingAscending = sortingAscending;
    }

    @Override
    public String toString() {
        return "SortingInfo[sortingField=" + sortingField + ", sortingAscending=" + sortingAscending + "]";
    }
}
