/*
 * Closes the open file that the desktop model has selected when the action fires, by handing that
 * selection to the desktop controller's close call.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Closes the selected open file.
 */
class FileCloseAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	FileCloseAction(ActionController controller) {
		super(FileCloseAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getDesktopController().close(controller.getDesktopModel().getSelection());
	}
}
