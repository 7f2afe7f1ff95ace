/*
 * Saves the open file that the desktop model has selected when the action fires, passing that
 * selection to the desktop controller's save call.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Saves the selected open file.
 */
class FileSaveAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	FileSaveAction(ActionController controller) {
		super(FileSaveAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getDesktopController().save(controller.getDesktopModel().getSelection());
	}
}
