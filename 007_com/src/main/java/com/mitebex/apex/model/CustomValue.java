/*
 * Accessors for one value of a CustomField, plus matchesValue, which tests the value against
 * search text under a SearchType.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.search.SearchType;

public interface CustomValue {
    String getValue();
    CustomField getCustomField();
    long getId();
    boolean matchesValue(String searchValue, SearchType type);
    void setValue(String value);
    void setCustomField(CustomField customField);
}
