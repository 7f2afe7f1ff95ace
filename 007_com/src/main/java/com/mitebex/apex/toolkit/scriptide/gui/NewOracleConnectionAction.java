/*
 * Forwards to the connection controller's newOracleConnection, which builds the new Oracle
 * connection. The action passes nothing along.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Creates a new Oracle connection.
 */
class NewOracleConnectionAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	NewOracleConnectionAction(ActionController controller) {
		super(NewOracleConnectionAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getConnectionController().newOracleConnection();
	}
}
