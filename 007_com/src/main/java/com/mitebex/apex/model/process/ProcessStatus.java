/*
 * Stored by name, so renaming a constant breaks values already stored.
 */
package com.mitebex.apex.model.process;

/**
 * States of a script process, in life-cycle order. Stored by name.
 */
public enum ProcessStatus {
    CREATED,
    RUNNING,
    BLOCKED,
    TERMINATED,
    TERMINATED_WITH_ERROR,
    TERMINATED_BY_MNG_SYS;
}
