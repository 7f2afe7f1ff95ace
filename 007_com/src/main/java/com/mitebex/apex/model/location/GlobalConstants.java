package com.mitebex.apex.model.location;

/**
 * A read-only view of a named value with an id; only getters are declared.
 */
public interface GlobalConstants {
    String getName();
    String getValue();
    long getId();
}
