package com.mitebex.foundation.utility;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/*
 *	The MenuBuilder class is used to provide a common means of creating menu items.
 * The basic idea is that strings for menu labels, mnemonics, shortcuts are
 * stored in a resource file, rather than being hard-coded in the source.  Each
 * of them is looked up with a query key followed by a fixed suffix, and the
 * results are used to create the menu item specification.
 */
public class MenuBuilder {

	/**********************************************************************/
	/*          CONSTANTS                                                 */
	/**********************************************************************/
	private static final String SUFFIX_LABEL = decode("");
	private static final String SUFFIX_MNEMONIC = decode("");
	private static final String SUFFIX_SHORTCUT = decode("");

	/**********************************************************************/
	/*          MEMBER VARIABLES                                          */
	/**********************************************************************/
	// The resource database we use to populate the menu:
	private Resources 	resources;

	/**********************************************************************/
	/*          CONSTRUCTORS                                              */
	/**********************************************************************/
	/**
	 *	MenuBuilder constructor, given the resources to read menu strings from.
	 */
	public MenuBuilder(Resources r) {
		super();
		resources = r;
	}

	/**
	 *	Creates a menu using a given query key as a prefix.
	 */
	public JMenu createMenu(String queryKey) {
		JMenu currentMenu = null;
		currentMenu = new JMenu(resources.getString(queryKey+SUFFIX_LABEL));
		String mnemonic = resources.getString(queryKey+SUFFIX_MNEMONIC);
		if (mnemonic!=null && mnemonic.length()>0)
			currentMenu.setMnemonic(mnemonic.toCharArray()[0]);
		return currentMenu;
	}

	/**
	 *	Creates a menu item using a given query key as a prefix.
	 */
	public JMenuItem createMenuItem(String queryKey) {
		JMenuItem currentMenuItem = null;
		currentMenuItem = new JMenuItem(resources.getString(queryKey+SUFFIX_LABEL));
		String mnemonic = resources.getString(queryKey+SUFFIX_MNEMONIC);
		if (mnemonic!=null && mnemonic.length()>0)
			currentMenuItem.setMnemonic(mnemonic.toCharArray()[0]);
		String shortcut = resources.getString(queryKey+SUFFIX_SHORTCUT);
		if (shortcut != null)
			currentMenuItem.setAccelerator(KeyStroke.getKeyStroke(shortcut));
		return currentMenuItem;
	}

	/**
	 *	Merges two sub-menu menus together, moving the menu items of the first menu
	 * to the top of the second menu, above a separator.
	 */
	public static void mergeMenu(JMenu fromMenu, JMenu intoMenu) {
		intoMenu.insertSeparator(0);
		while (fromMenu.getItemCount()>0)
			intoMenu.insert(fromMenu.getItem(fromMenu.getItemCount()-1), 0);
	}

	/**
	 *	Restores a string constant stored in scrambled form.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 13;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 26;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 27;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
