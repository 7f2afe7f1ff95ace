/*
 * Lists the five kinds of search criterion, from basic to container.
 */
package com.mitebex.apex.model.search;

/**
 * The kinds of search criterion.
 */
public enum SearchCriterionType {
    BASIC,
    CUSTOM_FIELD,
    CUSTOM_ATTRIBUTE,
    SCENARIO_PREDICATE,
    CRITERIA_CONTAINER;
}
