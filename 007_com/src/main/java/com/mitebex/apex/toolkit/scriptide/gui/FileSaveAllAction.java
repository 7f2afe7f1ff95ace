/*
 * Asks the desktop controller to save every open file. Unlike the single save action, it reads no
 * selection from the desktop model.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Saves all open files.
 */
class FileSaveAllAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	FileSaveAllAction(ActionController controller) {
		super(FileSaveAllAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getDesktopController().saveAll();
	}
}
