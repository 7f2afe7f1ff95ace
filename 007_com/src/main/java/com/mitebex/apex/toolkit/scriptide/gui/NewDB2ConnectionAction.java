/*
 * Forwards to the connection controller's newDB2Connection, which builds the new DB2 connection.
 * The action passes nothing along.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Creates a new DB2 connection.
 */
class NewDB2ConnectionAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	NewDB2ConnectionAction(ActionController controller) {
		super(NewDB2ConnectionAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getConnectionController().newDB2Connection();
	}
}
