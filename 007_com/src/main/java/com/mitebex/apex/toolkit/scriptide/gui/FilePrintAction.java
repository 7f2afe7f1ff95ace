/*
 * Prints the open file that the desktop model has selected when the action fires, passing that
 * selection to the desktop controller's print call.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Prints the selected open file.
 */
class FilePrintAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	FilePrintAction(ActionController controller) {
		super(FilePrintAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getDesktopController().print(controller.getDesktopModel().getSelection());
	}
}
