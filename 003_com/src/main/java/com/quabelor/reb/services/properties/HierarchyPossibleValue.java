/*
 * Cannot be changed once built: values come from the public constructor, or from Hibernate through
 * the protected one. Equality and hashing rest on nodeId alone, so instances can key sets and maps
 * by node.
 */
package com.quabelor.reb.services.properties;

import java.io.Serializable;

/**
 * One stored node of a hierarchy property: its id, its parent's id (null at the top level), its
 * value and whether it is a default. Categories (the names of the levels) are stored the same
 * way, chained by parent id and marked as categories.
 */
public class HierarchyPossibleValue implements Serializable {

    private static final long serialVersionUID = -5917011349513453208L;

    private long nodeId;
    private Long parentNodeId;
    /**
     * The getters use get-prefixed names (getCategory, getDefault) even for these booleans.
     */
    private boolean isCategory;
    private long propertyId;
    private String value;
    private boolean isDefault;

    protected HierarchyPossibleValue() {
        // for Hibernate
    }

    public HierarchyPossibleValue(long nodeId, Long parentNodeId, boolean isCategory, long propertyId, String value, boolean isDefault) {
        this.nodeId = nodeId;
        this.parentNodeId = parentNodeId;
        this.isCategory = isCategory;
        this.propertyId = propertyId;
        this.value = value;
        this.isDefault = isDefault;
    }

    public long getNodeId() {
        return nodeId;
    }

    public Long getParentNodeId() {
        return parentNodeId;
    }

    public boolean getCategory() {
        return isCategory;
    }

    public long getPropertyId() {
        return propertyId;
    }

    public String getValue() {
        return value;
    }

    public boolean getDefault() {
        return isDefault;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Only nodeId is compared, so two instances with the same id but a different value or
        // parent are equal. Using getClass() rather than instanceof keeps subclasses from
        // matching.
        return nodeId == ((HierarchyPossibleValue) obj).nodeId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, so nodeId 5 gives 5. Using
        // nodeId alone keeps the hash consistent with equals.
        return (int) (nodeId ^ (nodeId >>> 32));
    }
}
