package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

/**
 * What the workspace model does when a new or renamed item would get the name of an item that
 * already exists beside it.
 */
public enum DuplicatePolicy {
    /** Refuse with an exception. */
    error,
    /** Give the item a unique name (the name followed by a number). */
    rename,
    /** Keep the duplicate name. */
    ignore
}
