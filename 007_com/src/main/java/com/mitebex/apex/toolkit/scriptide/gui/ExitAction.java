/*
 * Routes the exit command to the main frame's exit method, which alone decides how the IDE shuts
 * down.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Closes the IDE.
 */
class ExitAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	ExitAction(ActionController controller) {
		super(ExitAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getFrame().exit();
	}
}
