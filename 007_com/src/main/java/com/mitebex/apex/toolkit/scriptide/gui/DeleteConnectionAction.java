/*
 * Forwards to the connection controller's delete call without an argument, so that controller
 * decides which connection is removed, not the action.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Deletes the selected connection.
 */
class DeleteConnectionAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	DeleteConnectionAction(ActionController controller) {
		super(DeleteConnectionAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getConnectionController().delete();
	}
}
