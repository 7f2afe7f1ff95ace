/*
 * Forwards to the workspace controller's delete call, which takes no argument and works from that
 * controller's own state. The resource name comes from the caller, so this class can be built
 * under more than one name.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Deletes the selected workspace item, or the items below it.
 */
class DeleteItemAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	/**
	 * @param controller the controller whose models and controllers the action works on
	 * @param name the base name of the action's resources
	 */
	DeleteItemAction(ActionController controller, String name) {
		super(name);
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getWorkspaceController().delete();
	}
}
