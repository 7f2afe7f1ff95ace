/*
 * An attribute category whose name and member attributes can be changed; attributes are added
 * singly or as a collection and removed singly.
 */
package com.mitebex.apex.attributes;

import java.util.Collection;

public interface CustomAttributeCategory extends AttributeCategory {
    Collection<Attribute> getAttributes();
    void setName(String name);
    String getName();
    void addAttribute(Attribute attribute);
    void removeAttribute(Attribute attribute);
    void addAttributes(Collection<Attribute> newAttributes);
    long getId();
}
