/*
 * Builds the database menu, which holds the check-out and check-in actions from the action
 * controller, with its label and mnemonic looked up under a decoded resource key.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import javax.swing.JMenu;

public class DatabaseMenu extends JMenu {

	private static final long serialVersionUID = 4110347931524437829L;

	private static final String key = decode("")
			;

	public DatabaseMenu(ActionController menuCtrl) {
		super(Localization.getLabel(key));
		Validator.nonnull(menuCtrl);

		setMnemonic(Localization.getMnemonic(key));
		// The order of these calls sets the order of the items on screen.
		add(menuCtrl.getCheckOutAction());
		add(menuCtrl.getCheckInAction());
	}

	// Reverses the string obfuscation applied to the resource key
	private static String decode(String s) {
		// Uses the same position-modulo-5 XOR scheme as the other menus, but with this class's own
		// masks.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 49;
				break;
			case 1:
				mask = 55;
				break;
			case 2:
				mask = 88;
				break;
			case 3:
				mask = 105;
				break;
			default:
				mask = 78;
				break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

}
