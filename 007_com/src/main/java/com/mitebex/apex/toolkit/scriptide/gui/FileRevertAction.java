/*
 * Discards the unsaved changes of the open file selected in the desktop model, by handing that
 * selection to the desktop controller's revert call when the action fires.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Discards the changes of the selected open file.
 */
class FileRevertAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	FileRevertAction(ActionController controller) {
		super(FileRevertAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getDesktopController().revert(controller.getDesktopModel().getSelection());
	}
}
