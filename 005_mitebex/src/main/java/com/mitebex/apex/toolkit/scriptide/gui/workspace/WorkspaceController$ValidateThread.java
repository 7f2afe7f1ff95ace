/*
 * Runnable that WorkspaceController.validate gives to a ProgressDialog to validate the scripts
 * under one workspace item through the controller's static validateItem hook.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.foundation.utility.ErrorHandler;

    class ValidateThread implements Runnable {

        public ValidateThread(WorkspaceController controller, WSItem item) {
            this.controller = controller;
            this.item = item;
        }
        public void run() {
            // The normal path hides the progress dialog at the end of validation; an escaping
            // exception skips that, so it is hidden here after the error is shown.
            try { WorkspaceController.validateItem(controller, item); } catch (Exception e) {  ErrorHandler.nonfatalInform(WorkspaceController.getParentFrame(controller), e);  WorkspaceController.getProgress(controller).setVisible(false);  }
        }
        private WSItem item;
        private final WorkspaceController controller;
    }
