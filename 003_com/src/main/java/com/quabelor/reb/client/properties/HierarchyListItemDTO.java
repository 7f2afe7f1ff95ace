/*
 * Carries one selectable hierarchy node to the client: its id, its text and whether it is
 * preselected, all fixed by the public constructor.
 */
package com.quabelor.reb.client.properties;

import java.io.Serializable;

/**
 * One node of a hierarchy level offered for selection: the node id, its value and whether it is
 * the default.
 */
public class HierarchyListItemDTO implements Serializable
{
    private static final long serialVersionUID = -4211839318718390262L;

    /**
     * A boxed Long, so a null node id can be passed in and is kept as null.
     */
    private Long nodeId;
    private String value;
    private boolean defaultValue;

    protected HierarchyListItemDTO()
    {
        // GWT Serialization
    }

    public HierarchyListItemDTO(Long nodeId, String value, boolean defaultValue)
    {
        this.nodeId = nodeId;
        this.value = value;
        this.defaultValue = defaultValue;
    }

    public Long getNodeId()
    {
        return nodeId;
    }

    public String getValue()
    {
        return value;
    }

    public boolean isDefault()
    {
        return defaultValue;
    }
}
