package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import java.util.EventListener;

/**
 * Listens to the selection of a {@link WorkspaceModel}.
 */
public interface WorkspaceModelListener extends EventListener {

    /**
     * An item was selected.
     */
    void itemSelected(WorkspaceModelEvent event);

    /**
     * The selection was cleared; the event holds the item that was selected.
     */
    void selectionCleared(WorkspaceModelEvent event);
}
