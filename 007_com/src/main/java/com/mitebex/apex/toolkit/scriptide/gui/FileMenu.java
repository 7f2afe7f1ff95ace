/*
 * Builds the file menu as four groups divided by separators: open and the two close actions, then
 * save, save all and revert, then print, and finally exit. Every item is an action from the
 * controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import javax.swing.JMenu;

public class FileMenu extends JMenu {

	private static final long serialVersionUID = 9178761323400183780L;
	
	private static final String key = decode("")
			;

	/**
	 * The label and mnemonic come from one decoded resource key, and the controller must not be
	 * null.
	 */
	public FileMenu(ActionController fileCtrl) {
		super(Localization.getLabel(key));
		Validator.nonnull(fileCtrl);

		setMnemonic(Localization.getMnemonic(key));
		add(fileCtrl.getFileOpenAction());
		add(fileCtrl.getFileCloseAction());
		add(fileCtrl.getFileCloseAllAction());
		addSeparator();
		add(fileCtrl.getFileSaveAction());
		add(fileCtrl.getFileSaveAllAction());
		add(fileCtrl.getFileRevertAction());
		addSeparator();
		add(fileCtrl.getFilePrintAction());
		addSeparator();
		// Exit is placed alone in the last group.
		add(fileCtrl.getExitAction());
	}

	// Reverses the string obfuscation applied to the resource key
	private static String decode(String s) {
		// Same position-modulo-5 XOR scheme, with this class's own masks.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 108;
				break;
			case 1:
				mask = 91;
				break;
			case 2:
				mask = 104;
				break;
			case 3:
				mask = 5;
				break;
			default:
				mask = 64;
				break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

}
