package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.PersistableCollection;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.XMLable;

import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * Determine how a ConnectionModel looks when its written to disk.
 */
class ConnectionModelPersister implements PersistableCollection {

	final ConnectionModel owner;

	private ConnectionInfo selItem;

	ConnectionModelPersister(ConnectionModel owner) {
		this.owner = owner;
	}

	@Override
	public String getCollectionTag() {
		return Localization.getXMLTag(keys[5]);
	}

	@Override
	public Enumeration<? extends XMLable> getItems() {
		return owner.connections.getItems();
	}

	@Override
	public void addItem(XMLable item) {
		//put the information into the correct list
		owner.connections.add((ConnectionInfo)item);
		//select it if it was selected before
		if(item == selItem) {
			owner.connections.select(selItem);
		}
	}

	@Override
	public String getTag(XMLable item) {
		String tag = null;
		if(item instanceof JDBCConnectionInfo) {
			tag = keys[1];
		}
		if(tag == null) {
			throw StandardExceptions.newInstance(IllegalArgumentException.class, keys[3],
					item.getClass().toString());
		}
		return Localization.getXMLTag(tag);
	}

	@Override
	public String getAttributes(XMLable item) {
		if(owner.connections.hasSelection() == true &&
				owner.connections.getSelection() == item) {
			return Localization.getXMLTag(keys[0]);
		} else {
			return Localization.getXMLTag(keys[4]);
		}
	}

	@Override
	public XMLable newInstance(String tag, String attrs, Element elem) {
		XMLable obj = null;
		if(tag.equals(Localization.getXMLTag(keys[1]))) {
			obj = new JDBCConnectionInfo(elem);
		}
		if(obj == null) {
			throw StandardExceptions.newInstance(IllegalArgumentException.class, keys[2],
					tag);
		}
		//if it was the selected item then make a note of that so it can be
		// selected later
		if(attrs.equals(Localization.getXMLTag(keys[0]))) {
			selItem = (ConnectionInfo)obj;
		}
		return obj;
	}

	private final static String[] keys;

	static {
		keys = new String[6];
		keys[0] = decode("");
		keys[1] = decode("");
		keys[2] = decode("");
		keys[3] = decode("");
		keys[4] = decode("");
		keys[5] = decode("");
	}

	/**
	 * Recover a string that is stored in masked form.
	 * 
	 * @param masked the masked text.
	 * @return the interned plain text.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		char[] mask = { 97, 90, 48, 83, 98 };
		for(int indx=0; indx<chars.length; indx++) {
			chars[indx] = (char)(chars[indx] ^ mask[indx % mask.length]);
		}
		return new String(chars).intern();
	}
}
