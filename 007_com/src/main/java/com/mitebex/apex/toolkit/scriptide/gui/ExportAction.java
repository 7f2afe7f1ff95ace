/*
 * Starts the workspace controller's export. No file or selection is passed, so choosing the target
 * is left to that controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Exports the workspace to a file.
 */
class ExportAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	ExportAction(ActionController controller) {
		super(ExportAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getWorkspaceController().exportWorkspace();
	}
}
