/*
 * Forwards to the connection controller's edit call without an argument, leaving the choice of
 * connection and any dialog to that controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Edits the selected connection.
 */
class EditConnectionAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	EditConnectionAction(ActionController controller) {
		super(EditConnectionAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getConnectionController().edit();
	}
}
