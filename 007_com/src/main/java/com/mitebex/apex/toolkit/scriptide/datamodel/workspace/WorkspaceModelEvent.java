/*
 * Carries the workspace item that was selected, or whose selection was cleared, together with the
 * model that sent it. The item is fixed at construction and read by listeners through getItem.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import java.util.EventObject;

/**
 * Tells a {@link WorkspaceModelListener} which workspace item was selected or deselected.
 */
public class WorkspaceModelEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final WSItem item;

    /**
     * @param source the workspace model
     * @param item the item concerned
     */
    public WorkspaceModelEvent(Object source, WSItem item) {
        super(source);
        this.item = item;
    }

    /**
     * @return the item concerned
     */
    public WSItem getItem() {
        return item;
    }
}
