/*
 * Builds the main tool bar from the action controller's shared action instances. Each button
 * therefore follows its action's enabled state and fires the same code as the matching menu entry.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.util.Validator;

import javax.swing.JToolBar;

/**
 * The tool bar of the main frame, with the most used actions.
 */
class MainToolbar extends JToolBar {
	private static final long serialVersionUID = 1L;

	MainToolbar(ActionController ctrl) {
		Validator.nonnull(ctrl);
		// Fixed in place: the tool bar cannot be dragged out of the frame. Buttons go in the order
		// file, clipboard, undo/redo, find, database work, help, with separators between groups.
		setFloatable(false);
		add(ctrl.getFileOpenAction());
		add(ctrl.getFileSaveAction());
		add(ctrl.getFileSaveAllAction());
		addSeparator();
		add(ctrl.getEditCutAction());
		add(ctrl.getEditCopyAction());
		add(ctrl.getEditPasteAction());
		addSeparator();
		add(ctrl.getEditUndoAction());
		add(ctrl.getEditRedoAction());
		addSeparator();
		add(ctrl.getEditFindReplaceAction());
		addSeparator();
		add(ctrl.getValidateAction());
		add(ctrl.getCheckOutAction());
		add(ctrl.getCheckInAction());
		addSeparator();
		add(ctrl.getHelpAction());
	}
}
