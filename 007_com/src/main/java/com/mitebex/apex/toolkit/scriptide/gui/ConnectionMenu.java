/*
 * Builds a connections menu: a submenu of new-connection actions for SQL Server, Oracle and DB2,
 * then edit and delete actions and a separator, followed by one radio-button entry per connection
 * in the model. Each time the menu opens, the connection entries are thrown away and rebuilt from
 * the model, so they show the current connections and selection. Choosing an entry passes its
 * connection info to the connection controller. The label and mnemonic come from localized
 * resources looked up with a key that `decode` produces.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionInfo;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionModel;
import com.mitebex.apex.toolkit.scriptide.gui.connection.ConnectionController;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ConnectionMenu extends JMenu {

	private static final long serialVersionUID = 316642706400282148L;

	/**
	 * Position of the first connection entry, because the submenu, edit, delete and separator take
	 * positions 0 to 3. Adding or removing a fixed item without changing this would make
	 * `removeConnections` delete fixed items or leave stale entries.
	 */
	private static final int FIRST_INFO_INDEX = 4;
	
	/**
	 * Mnemonics for the first ten entries in display order, 1 to 9 and then 0.
	 */
	private static final int[] INFO_MNEMONICS = {KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4,
		KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9, KeyEvent.VK_0};

	private ConnectionModel cn;
	private ConnectionController cnCtrl;

	private static final String key = decode("")
			;

	public ConnectionMenu(ConnectionModel cn, ConnectionController cnCtrl, ActionController actionCtrl) {
		// The label lookup runs before the argument checks because the call to super must come
		// first.
		super(Localization.getLabel(key));
		Validator.nonnull(cn);
		Validator.nonnull(cnCtrl);
		Validator.nonnull(actionCtrl);

		this.cn = cn;
		this.cnCtrl = cnCtrl;

		setMnemonic(Localization.getMnemonic(key));
		JMenu menu = new JMenu(actionCtrl.getNewConnectionAction());
		menu.add(actionCtrl.getNewSQLServerConnectionAction());
		menu.add(actionCtrl.getNewOracleConnectionAction());
		menu.add(actionCtrl.getNewDB2ConnectionAction());
		add(menu);
		add(actionCtrl.getEditConnectionAction());
		add(actionCtrl.getDeleteConnectionAction());
		addSeparator();
		
		// Rebuild the connection entries each time the menu opens
		addMenuListener(new MenuListener() {

			@Override
			public void menuCanceled(MenuEvent e) {}

			@Override
			public void menuDeselected(MenuEvent e) {}

			@Override
			public void menuSelected(MenuEvent e) {
				// Removing first stops entries from piling up each time the menu is opened.
				removeConnections();
				addConnections();
			}
			
		});
		
	}
	
	private void removeConnections() {
		// Removes the item at the same index every time, because each removal shifts the next
		// entry down into that slot.
		while (getMenuComponentCount() > FIRST_INFO_INDEX) {
			remove(FIRST_INFO_INDEX);
		}
	}	

	private void addConnections() {
		// A new group on every rebuild keeps at most one entry of the current list selected.
		ButtonGroup group = new ButtonGroup();
		// Set to null when nothing is selected, so no entry gets pre-selected.
		final ConnectionInfo info = cn.hasSelection() ? cn.getSelection() : null;
		int index = 0;
		for (Enumeration connEnum = cn.getConnections(); connEnum.hasMoreElements();) {
			final ConnectionInfo connection = (ConnectionInfo)connEnum.nextElement();
			final InfoItem item = new InfoItem(connection);
			item.addActionListener(new ActionListener() {
	
				@Override
				public void actionPerformed(ActionEvent e) {
					select(item);
				}
				
			});
			
			// Only the first ten entries get a number prefix. For example, index 9 gets "0 " from
			// (9+1)%10 together with VK_0, while index 10 and later keep the plain name and have
			// no mnemonic.
			if (index < INFO_MNEMONICS.length) {
				StringBuilder sb = new StringBuilder();
				sb.append((index+1) % 10);
				sb.append(" ");
				sb.append(item.getText());
				item.setText(sb.toString());
				item.setMnemonic(INFO_MNEMONICS[index]);
			}
			// This is an identity check, so an entry is marked only when the model returns the
			// very same object.
			if (connection == info) {
				item.setSelected(true);
			}
			group.add(item);
			add(item);
			index++;
		}
	}

	private void select(InfoItem item) {
		cnCtrl.select(item.getInfo());
	}

	// Reverses the string obfuscation applied to the resource key
	private static String decode(String s) {
		// XORs each character with one of five masks chosen by its position modulo 5, then interns
		// the result.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 14;
				break;
			case 1:
				mask = 101;
				break;
			case 2:
				mask = 45;
				break;
			case 3:
				mask = 80;
				break;
			default:
				mask = 21;
				break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

}
