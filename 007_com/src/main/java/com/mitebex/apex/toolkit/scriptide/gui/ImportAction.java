/*
 * Starts an import through the workspace controller. The database controller is handed along, so
 * the import gets both the workspace side and the database side.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Imports an exported workspace file into the workspace.
 */
class ImportAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	ImportAction(ActionController controller) {
		super(ImportAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getWorkspaceController().importWorkspace(controller.getDatabaseController());
	}
}
