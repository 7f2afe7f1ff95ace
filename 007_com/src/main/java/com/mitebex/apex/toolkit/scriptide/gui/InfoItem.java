/*
 * Shows one connection as a radio menu entry labelled with the connection's name, and keeps the
 * connection so the menu can tell which one was chosen.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionInfo;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import javax.swing.JRadioButtonMenuItem;

/**
 * The entry of a connection in the connection menu; choosing it selects the connection.
 */
class InfoItem extends JRadioButtonMenuItem {
	private static final long serialVersionUID = 1L;

	private final ConnectionInfo info;

	InfoItem(ConnectionInfo info) {
		// checked runs inside the super call, the only place a check can run before getName reads
		// the label. It passes info through Validator.nonnull first.
		super(checked(info).getName());
		this.info = info;
	}

	private static ConnectionInfo checked(ConnectionInfo info) {
		Validator.nonnull(info);
		return info;
	}

	/**
	 * Returns the connection of this entry.
	 */
	ConnectionInfo getInfo() {
		return info;
	}
}
