/*
 * Marks the root of the database-backed script tree, which carries no database id of its own.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.RootNode;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;

class DBRootNode extends RootNode implements DBRoot {

	private static final long serialVersionUID = -8923057158409293857L;

	@Override
	public int getId() {
		// The root has no id, so every call throws an IllegalStateException carrying the decoded
		// message.
		throw StandardExceptions.newInstance(IllegalStateException.class, message);	
	}

	DBRootNode(String name) {
		super(name);
	}
	
	private static final String message = decode("");

	// The message is stored XOR-encoded
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 1;
				break;
			case 1:
				key = 119;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 80;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
