/*
 * A named attribute with a numeric id, a canonical name and a replaceable category.
 */
package com.mitebex.apex.attributes;

public interface Attribute {
    long getId();
    String getName();
    AttributeCategory getCategory();
    void setName(String name);
    void setCategory(AttributeCategory value);
    String getCanonicalName();
}
