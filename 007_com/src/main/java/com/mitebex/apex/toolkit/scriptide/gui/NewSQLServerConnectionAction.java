/*
 * Forwards to the connection controller's newSQLServerConnection, which builds the new SQL Server
 * connection. The action passes nothing along.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Creates a new SQL Server connection.
 */
class NewSQLServerConnectionAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	NewSQLServerConnectionAction(ActionController controller) {
		super(NewSQLServerConnectionAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getConnectionController().newSQLServerConnection();
	}
}
