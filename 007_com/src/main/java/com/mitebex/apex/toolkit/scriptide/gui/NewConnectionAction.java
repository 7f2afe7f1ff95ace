/*
 * Only heads the submenu of new-connection actions. The controller argument is accepted but not
 * kept, and firing this action does nothing.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Heads the submenu of the new connection actions (SQL Server, Oracle, DB2); choosing it opens
 * the submenu, so the action itself has nothing to carry out.
 */
class NewConnectionAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	NewConnectionAction(ActionController controller) {
		super(NewConnectionAction.class.getName());
	}

	public void actionPerformed(ActionEvent e) {
		// the submenu holds the actions that create connections
	}
}
