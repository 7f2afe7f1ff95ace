/*
 * Lists five calendar units from smallest to largest and offers the three a rotation interval may
 * use as one shared read-only collection, plus a display form of each unit's name.
 */
package com.mitebex.foundation.utility;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Units of calendar time, from the smallest to the largest, e.g. for the rotation interval of a
 * team.
 */
public enum TimeUnit {
    MINUTES,
    HOURS,
    DAYS,
    WEEKS,
    MONTHS;

    /**
     * Built once and wrapped read-only, so every caller gets the same instance, and an add or
     * remove on it throws UnsupportedOperationException.
     */
    private static final Collection<TimeUnit> ROTATION_INTERVAL_UNITS =
            Collections.unmodifiableList(Arrays.asList(DAYS, WEEKS, MONTHS));

    /**
     * @return the units a team rotation interval can be given in: the units for which a team can
     *         count its rotations (days, weeks and months)
     */
    public static Collection<TimeUnit> getRotationIntervalUnits() {
        return ROTATION_INTERVAL_UNITS;
    }

    /**
     * @return the name for display: the constant's name with only its first letter upper case,
     *         e.g. "Weeks" for WEEKS
     */
    public String getFormattedName() {
        String name = name();
        return name.charAt(0) + name.substring(1).toLowerCase();
    }
}
