/*
 * Redoes one step in whichever editor the action controller reports as selected when the action
 * fires.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.gui.editor.Editor;

import java.awt.event.ActionEvent;

/**
 * Redoes the last undone change in the selected editor.
 */
class EditRedoAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	EditRedoAction(ActionController controller) {
		super(EditRedoAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		Editor editor = controller.getSelectedEditor();
		// Asking canRedo first makes a click with nothing left to redo do nothing, instead of
		// calling redo on an editor that reports no redoable change.
		if (editor.canRedo()) {
			editor.redo();
		}
	}
}
