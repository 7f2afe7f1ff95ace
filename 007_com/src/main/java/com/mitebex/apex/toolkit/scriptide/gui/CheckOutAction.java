/*
 * Opens the database controller's check-out dialog. Unlike check-in, it passes no workspace
 * selection, leaving the dialog and the choice of connection to that controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Shows the dialog for checking items out of the database of the selected connection.
 */
class CheckOutAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	CheckOutAction(ActionController controller) {
		super(CheckOutAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getDatabaseController().showCheckOutDialog();
	}
}
