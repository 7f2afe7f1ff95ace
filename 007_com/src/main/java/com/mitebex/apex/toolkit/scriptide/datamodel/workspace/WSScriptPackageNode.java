/*
 * Workspace package node whose only addition to the script package node is its display title: the
 * node's name followed by a suffix that decode builds once, when the class is loaded.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptPackageNode;

import org.w3c.dom.Element;

class WSScriptPackageNode extends ScriptPackageNode implements WSScriptPackage {
	private static final long serialVersionUID = 5265444869883279894L; 

	public WSScriptPackageNode(String name, ScriptPackageType scriptPackageType, String endpoint) {
		super(name, scriptPackageType, endpoint);
	}
	
	public WSScriptPackageNode(Element node) {
		super(node);
	}
	
	@Override
	public String getTitleString() {
		return this.getName() + TITLE_SUFFIX;	
	}

	// The suffix is stored encoded.
	private static final String TITLE_SUFFIX = decode("");

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character is XORed with a key chosen by its index modulo 5, so index 0 uses 9,
			// index 6 uses 12, and the keys repeat every five characters.
			switch (i % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 12;
				break;
			case 2:
				key = 47;
				break;
			case 3:
				key = 35;
				break;
			default:
				key = 50;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
