/*
 * Undoes one step in whichever editor the action controller reports as selected when the action
 * fires.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.gui.editor.Editor;

import java.awt.event.ActionEvent;

/**
 * Undoes the last change in the selected editor.
 */
class EditUndoAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	EditUndoAction(ActionController controller) {
		super(EditUndoAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		Editor editor = controller.getSelectedEditor();
		// Asking canUndo first makes a click with nothing to undo do nothing, instead of calling
		// undo on an editor that reports no undoable change.
		if (editor.canUndo()) {
			editor.undo();
		}
	}
}
