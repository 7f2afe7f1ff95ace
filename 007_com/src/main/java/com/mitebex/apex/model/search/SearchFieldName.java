/*
 * Contract shared by the search field enums; enumOf is an instance method, called on any constant.
 */
package com.mitebex.apex.model.search;

/**
 * A field a search can be made on. Each field has a constant name and an accessor name, the
 * property path the query uses.
 */
public interface SearchFieldName {
    String getName();
    String getAccessorName();
    String getFormattedName();
    SearchFieldName enumOf(String name);
}
