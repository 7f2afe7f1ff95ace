/*
 * Opens the web help through the help controller. The action carries no page or topic, so what is
 * shown is up to that controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Opens the online help.
 */
class HelpAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	HelpAction(ActionController controller) {
		super(HelpAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getHelpController().webHelp();
	}
}
