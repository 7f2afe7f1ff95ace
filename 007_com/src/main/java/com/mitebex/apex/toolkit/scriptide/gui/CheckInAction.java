/*
 * Takes whatever item the workspace model has selected at the moment of the click and hands it to
 * the database controller's checkIn. The action checks neither that selection nor the connection
 * itself.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Checks the selected workspace item in to the database of the selected connection.
 */
class CheckInAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	CheckInAction(ActionController controller) {
		super(CheckInAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getDatabaseController().checkIn(controller.getWorkspaceModel().getSelection());
	}
}
