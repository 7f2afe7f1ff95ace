/*
 * Forwards to the workspace controller's validate call without an argument, leaving the choice of
 * scripts under the selection to that controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Validates the scripts below the selected workspace item.
 */
class ValidateAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	ValidateAction(ActionController controller) {
		super(ValidateAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getWorkspaceController().validate();
	}
}
