/*
 * Declared from lowest to highest, so ordinal and compareTo rank priorities; getName equals
 * name().
 */
package com.mitebex.foundation.type;

/**
 * Priority of a message or event, lowest first. Stored and passed around by constant name
 * (getName, valueOf).
 */
public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL;

    public String getName() {
        return name();
    }
}
