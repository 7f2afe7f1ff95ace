/*
 * A named, comparable category of attributes identified by a numeric id.
 */
package com.mitebex.apex.attributes;

import java.util.Collection;

public interface AttributeCategory extends Comparable<AttributeCategory> {
    String getName();
    Collection<Attribute> getAttributes();
    long getId();
}
