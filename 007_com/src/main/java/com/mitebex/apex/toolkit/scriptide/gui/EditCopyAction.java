/*
 * Copies from whichever editor the action controller reports as selected when the action fires, so
 * one action instance serves every open editor.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Copies the selected text of the selected editor.
 */
class EditCopyAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	EditCopyAction(ActionController controller) {
		super(EditCopyAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getSelectedEditor().copy();
	}
}
