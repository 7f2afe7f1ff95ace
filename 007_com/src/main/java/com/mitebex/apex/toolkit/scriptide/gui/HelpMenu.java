/*
 * Builds the help menu: the help action, a separator, then the about action, all taken from the
 * action controller, with the label and mnemonic looked up under a decoded resource key.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import javax.swing.JMenu;

public class HelpMenu extends JMenu {

	private static final long serialVersionUID = -8365869455451775045L;
	
	private static final String key = decode("")
			;

	/**
	 * Validator rejects a null controller before any item is added.
	 */
	public HelpMenu(ActionController menuCtrl) {
		super(Localization.getLabel(key));
		Validator.nonnull(menuCtrl);

		setMnemonic(Localization.getMnemonic(key));
		add(menuCtrl.getHelpAction());
		addSeparator();
		add(menuCtrl.getAboutAction());
	}

	// Reverses the string obfuscation applied to the resource key
	private static String decode(String s) {
		// Same position-modulo-5 XOR scheme, with this class's own masks.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 121;
				break;
			case 1:
				mask = 127;
				break;
			case 2:
				mask = 106;
				break;
			case 3:
				mask = 15;
				break;
			default:
				mask = 113;
				break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

}
