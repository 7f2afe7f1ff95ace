/*
 * Asks the desktop view to tile the editor frames one above the other. Any arrangement and sizing
 * are left to the view.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Tiles the editor frames one above the other.
 */
class TileVerticallyAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	TileVerticallyAction(ActionController controller) {
		super(TileVerticallyAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getDesktopView().tileVertically();
	}
}
