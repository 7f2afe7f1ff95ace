/*
 * Pastes into the editor the action controller reports as selected when the action fires, so one
 * shared instance serves every open editor.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Pastes into the selected editor.
 */
class EditPasteAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	EditPasteAction(ActionController controller) {
		super(EditPasteAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getSelectedEditor().paste();
	}
}
