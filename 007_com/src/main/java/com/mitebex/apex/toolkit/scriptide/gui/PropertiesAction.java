/*
 * Forwards to the workspace controller's properties call, which takes no argument. Finding the
 * selected item and showing its properties are left to that controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Shows the properties of the selected workspace item.
 */
class PropertiesAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	PropertiesAction(ActionController controller) {
		super(PropertiesAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getWorkspaceController().properties();
	}
}
