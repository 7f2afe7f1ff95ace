/*
 * Asks the desktop view to tile its editor frames. The action keeps no layout state of its own.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import java.awt.event.ActionEvent;

/**
 * Tiles the editor frames.
 */
class TileAction extends LocalizedAction {
	private static final long serialVersionUID = 1L;

	private final ActionController controller;

	TileAction(ActionController controller) {
		super(TileAction.class.getName());
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.getDesktopView().tile();
	}
}
