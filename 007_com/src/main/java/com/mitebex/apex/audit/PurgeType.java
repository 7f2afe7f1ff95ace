/*
 * The constants run from the narrower scope to the wider, so the wider scope has the higher
 * ordinal and compares greater.
 */
package com.mitebex.apex.audit;

/**
 * What a database purge removes: only the runtime data, or the runtime data together with the
 * historical (audit and report) data.
 */
public enum PurgeType {
    DELETE_ALL_RUNTIME_DATA,
    DELETE_ALL_RUNTIME_HISTORICAL_DATA;
}
