package com.mitebex.apex.attributes;

import java.util.Collection;

public interface AttributeCategory {
    String getName();
    Collection<Attribute> getAttributes();
}
