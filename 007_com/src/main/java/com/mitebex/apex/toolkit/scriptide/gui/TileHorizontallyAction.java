/*
 * Asks the desktop view to tile the editor frames side by side. Any arrangement and sizing are
 * left to the view.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Tiles the editor frames side by side.
 */
class TileHorizontallyAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	TileHorizontallyAction(ActionController controller) {
		super(TileHorizontallyAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getDesktopView().tileHorizontally();
	}
}
