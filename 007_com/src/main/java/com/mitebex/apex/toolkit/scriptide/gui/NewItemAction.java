/*
 * Forwards to the workspace controller's newItem, which takes no argument and decides what kind of
 * item to create under the current selection. The resource name comes from the caller, so the
 * class can be built under several names.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Creates a new item below the selected workspace item (a script package, package version or script).
 */
class NewItemAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	/**
	 * @param controller the controller whose models and controllers the action works on
	 * @param name the base name of the action's resources
	 */
	NewItemAction(ActionController controller, String name) {
		super(name);
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getWorkspaceController().newItem();
	}
}
