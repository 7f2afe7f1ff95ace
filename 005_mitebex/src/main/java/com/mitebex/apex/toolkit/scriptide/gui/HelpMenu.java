/*
 * Builds a Swing help menu whose label and mnemonic are looked up through Localization under one
 * key, then fills it with the controller's help action, a separator and its about action.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import javax.swing.JMenu;

public class HelpMenu extends JMenu {
	private static final long serialVersionUID = -8365869455451775045L;
	private static final String labelKey;
	static {
		// the key is stored XOR-encoded with a repeating five-value key
		String s0 = "";
		char[] c0 = s0.toCharArray();
		int[] key = {16, 2, 4, 87, 74};
		for (int i0 = 0; i0 < c0.length; i0++) {
			c0[i0] = (char) (c0[i0] ^
				key[i0 % 5]);
		}
		labelKey = new String(c0).intern();
	}

	public HelpMenu(ActionController controller) {
		super(Localization.getLabel(labelKey));
		Validator.nonnull(controller);
		
		// The mnemonic uses the same key as the label, so both come from one localized entry.
		setMnemonic(Localization.getMnemonic(labelKey));

		add(controller.getHelpAction());
		addSeparator();
		add(controller.getAboutAction());
	}
}
