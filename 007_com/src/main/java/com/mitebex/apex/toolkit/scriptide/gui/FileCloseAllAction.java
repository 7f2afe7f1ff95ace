/*
 * Asks the desktop controller to close every open file at once. Unlike the single close action, it
 * reads no selection from the desktop model.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Closes all open files.
 */
class FileCloseAllAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	FileCloseAllAction(ActionController controller) {
		super(FileCloseAllAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getDesktopController().closeAll();
	}
}
