/*
 * Immutable count record: all three values are set once in the constructor.
 */
package com.mitebex.apex.services;

/**
 * Count of the rows of an import job that one operation applied to one kind of item ("person" or a
 * device name).
 */
public class ImportResult {

    private final String operation;

    private final String itemType;

    /**
     * Nothing here checks that the count is zero or more, or that the strings are non-null.
     */
    private final long count;

    public ImportResult(String operation, String itemType, long count) {
        this.operation = operation;
        this.itemType = itemType;
        this.count = count;
    }

    public String getOperation() {
        return operation;
    }

    public String getItemType() {
        return itemType;
    }

    public long getCount() {
        return count;
    }
}
