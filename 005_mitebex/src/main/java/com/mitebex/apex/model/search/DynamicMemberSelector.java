package com.mitebex.apex.model.search;

/**
 * Search criteria used to select members dynamically.
 */
public interface DynamicMemberSelector extends SearchCriteria {

}
