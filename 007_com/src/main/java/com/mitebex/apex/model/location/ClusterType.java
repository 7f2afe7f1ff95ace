/*
 * Has one constant; getName returns the same text as name().
 */
package com.mitebex.apex.model.location;

/**
 * Kind of a cluster of nodes. Stored by name.
 */
public enum ClusterType {
    PUBLIC;

    public String getName() {
        return name();
    }
}
