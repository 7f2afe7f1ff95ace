/*
 * Asks the find/replace controller to search backward again. The action keeps no search text or
 * position of its own, so repeated use depends on that controller's findPrevious.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Finds the previous occurrence of the search text in the selected editor.
 */
class EditFindPreviousAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	EditFindPreviousAction(ActionController controller) {
		super(EditFindPreviousAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getFindReplaceController().findPrevious();
	}
}
