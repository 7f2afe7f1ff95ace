/*
 * Radio-button menu item that holds a desktop file and shows its name, followed by an asterisk
 * when the file reports itself outdated.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;

import javax.swing.JRadioButtonMenuItem;

class FileItem extends JRadioButtonMenuItem {
	
	private static final long serialVersionUID = 7987008793861808211L;
	
	private DesktopFile file;
	
	public FileItem(DesktopFile file) {
		// The label is fixed when the item is built. For example, an outdated "a.sql" shows
		// "a.sql*", and a later change in its state does not update it.
		super(new StringBuilder().append(file.getName()).append(file.isOutdated() ? "*" : "").toString());
		this.file = file;
	}
	
	public DesktopFile getFile() {
		return file;
	}
	
}
