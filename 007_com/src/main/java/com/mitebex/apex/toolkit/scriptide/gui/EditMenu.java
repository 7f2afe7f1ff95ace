/*
 * Builds the edit menu as three groups divided by separators: undo and redo, then cut, copy and
 * paste, then find/replace with find next and find previous. Every item is an action supplied by
 * the controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import javax.swing.JMenu;

public class EditMenu extends JMenu {
	
	private static final long serialVersionUID = -61700967984467184L;

	private static final String key = decode("")
			;

	/**
	 * The label and mnemonic share one decoded resource key, so both change together when the
	 * localized resources change.
	 */
	public EditMenu(ActionController editCtrl) {
		super(Localization.getLabel(key));
		Validator.nonnull(editCtrl);

		setMnemonic(Localization.getMnemonic(key));
		add(editCtrl.getEditUndoAction());
		add(editCtrl.getEditRedoAction());
		addSeparator();
		add(editCtrl.getEditCutAction());
		add(editCtrl.getEditCopyAction());
		add(editCtrl.getEditPasteAction());
		addSeparator();
		// The search actions form the last group, after the second separator.
		add(editCtrl.getEditFindReplaceAction());
		add(editCtrl.getEditFindNextAction());
		add(editCtrl.getEditFindPreviousAction());
	}

	// Reverses the string obfuscation applied to the resource key
	private static String decode(String s) {
		// Same position-modulo-5 XOR scheme, with this class's own masks.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 110;
				break;
			case 1:
				mask = 119;
				break;
			case 2:
				mask = 67;
				break;
			case 3:
				mask = 30;
				break;
			default:
				mask = 29;
				break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

}
