/*
 * Opens the workspace item selected at the moment of the click in an editor, through the desktop
 * controller's open call.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;

import java.awt.event.ActionEvent;

/**
 * Opens the selected workspace script in an editor.
 */
class FileOpenAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	FileOpenAction(ActionController controller) {
		super(FileOpenAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		// The selection must be a WSScript when this runs, since the cast throws
		// ClassCastException for any other kind of workspace item.
		controller.getDesktopController().open((WSScript) controller.getWorkspaceModel().getSelection());
	}
}
