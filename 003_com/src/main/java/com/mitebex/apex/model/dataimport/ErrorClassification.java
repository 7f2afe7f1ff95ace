/*
 * The enum has two constants and carries no logic or extra data.
 */
package com.mitebex.apex.model.dataimport;

/**
 * Kind of a problem found in an imported row: a wrong value, or a value that is missing.
 */
public enum ErrorClassification {
    ERROR,
    MISSING;
}
