/*
 * Cuts in the editor the action controller reports as selected when the action fires, so one
 * instance follows the user from editor to editor.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Cuts the selected text of the selected editor.
 */
class EditCutAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	EditCutAction(ActionController controller) {
		super(EditCutAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getSelectedEditor().cut();
	}
}
