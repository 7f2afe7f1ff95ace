/*
 * Saves the workspace whenever its tree model reports any change. All four TreeModelListener
 * callbacks ignore the event and call one save routine. That routine writes the controller's
 * workspace to the file and encoding from Settings. It reaches the workspace and frame through the
 * controller's static accessors.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.IOException;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

    /**
     * Registered by the WorkspaceController constructor, so it fires on every workspace tree
     * change.
     */
    class TreeListener implements TreeModelListener {
        private final WorkspaceController controller;

        TreeListener(WorkspaceController controller) {
            this.controller = controller;
        }

        public void treeNodesChanged(TreeModelEvent event) {
            save();
        }

        public void treeNodesInserted(TreeModelEvent event) {
            save();
        }

        public void treeNodesRemoved(TreeModelEvent event) {
            save();
        }

        public void treeStructureChanged(TreeModelEvent event) {
            save();
        }

        /**
         * An IOException is shown as a non-fatal message on the controller's frame and is not
         * rethrown, so the tree change that triggered it still stands.
         */
        private void save() {
            try {
                WorkspaceController.getWorkspace(controller).save(Settings.getWorkspaceFile(), Settings.getWorkspaceEncoding());
            }
            catch (IOException e) {  ErrorHandler.nonfatalInform(WorkspaceController.getParentFrame(controller), e);  }
        }
    }
