/*
 * Rotation periods for shift assignees, with getName returning the constant name.
 */
package com.mitebex.apex.model.time;

/**
 * How often the assignees of a rotating shift rotate. Stored by name.
 */
public enum AssigneeRotationFrequency {
    DAILY,
    WEEKLY,
    MONTHLY;

    public String getName() {
        return name();
    }
}
