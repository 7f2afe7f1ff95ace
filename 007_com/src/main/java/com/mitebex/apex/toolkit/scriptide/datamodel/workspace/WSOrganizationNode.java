/*
 * A workspace organization node built from an XML element or from an id and name, whose display
 * title is its name plus a fixed suffix. The suffix is computed once when the class loads and
 * shared by every instance.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.OrganizationNode;

import org.w3c.dom.Element;

public class WSOrganizationNode extends OrganizationNode implements
		WSOrganization {

	private static final long serialVersionUID = 8504845640781297859L;

	public WSOrganizationNode(Element org) {
		super(org);
	}

	public WSOrganizationNode(int id, String name) {
		super(id, name);
	}

	private static final String titleSuffix = decode("".toCharArray());

	@Override
	public String getTitleString() {
		// String.valueOf turns a null name into the text "null" instead of throwing.
		return new StringBuilder(String.valueOf(getName())).append(titleSuffix).toString();
	}

	// Unmasks a string constant with a repeating five-value mask.
	private static String decode(char[] chars) {
		// Position i uses key number i % 5, so index 7 takes key 100, like index 2.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 25;
				break;
			case 1:
				key = 61;
				break;
			case 2:
				key = 100;
				break;
			case 3:
				key = 6;
				break;
			default:
				key = 98;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
