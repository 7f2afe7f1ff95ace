/*
 * Two choices of holiday search: standard holidays only or custom holidays only.
 */
package com.mitebex.apex.model.search;

/**
 * Which holidays a holiday search returns.
 */
public enum HolidaySearchType {
    STANDARD_ONLY,
    CUSTOM_ONLY;
}
