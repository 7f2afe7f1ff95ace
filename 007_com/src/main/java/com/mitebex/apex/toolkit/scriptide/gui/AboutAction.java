/*
 * Binds the about command to the help controller's about call. The help controller is fetched from
 * the action controller each time the action fires, not cached.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Shows the about dialog.
 */
class AboutAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	AboutAction(ActionController controller) {
		super(AboutAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getHelpController().about();
	}
}
