/*
 * The four kinds of date rule, from plain ranges to a holiday container.
 */
package com.mitebex.apex.model.time;

/**
 * The kinds of date rule.
 */
public enum DateRuleType {
    RANGES,
    REPEATINGPATTERN,
    CONTAINER,
    HOLIDAYCONTAINER;
}
