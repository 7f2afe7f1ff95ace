/*
 * Asks the find/replace controller to search forward again. The action holds no search text or
 * position, so both live behind that controller's findNext.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Finds the next occurrence of the search text in the selected editor.
 */
class EditFindNextAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	EditFindNextAction(ActionController controller) {
		super(EditFindNextAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getFindReplaceController().findNext();
	}
}
