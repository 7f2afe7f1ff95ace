/*
 * Two holiday settings for device timeframes, plus a constant-name getter.
 */
package com.mitebex.apex.model.time;

/**
 * Whether a device timeframe is active on holidays (INCLUDE) or not (EXCLUDE). Stored by name.
 */
public enum TimeframeHolidayFlag {
    INCLUDE,
    EXCLUDE;

    public String getName() {
        return name();
    }
}
