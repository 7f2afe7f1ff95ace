/*
 * Calls the find/replace controller's find, which brings up the find/replace dialog. The action
 * passes no editor or text from here.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Shows the find / replace dialog for the selected editor.
 */
class EditFindReplaceAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	EditFindReplaceAction(ActionController controller) {
		super(EditFindReplaceAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getFindReplaceController().find();
	}
}
