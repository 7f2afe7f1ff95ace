/*
 * Workspace script type node whose only addition to the script type node is its display title: the
 * node's name plus a suffix decoded once, when the class is loaded.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptTypeNode;

import org.w3c.dom.Element;

class WSScriptTypeNode extends ScriptTypeNode implements WSScriptType {
	private static final long serialVersionUID = -3349675648512645178L; 

	public WSScriptTypeNode(ScriptType scriptType) {
		super(scriptType);
	}
	
	public WSScriptTypeNode(Element e) {
		super(e);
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
			// Keys cycle by index modulo 5 through 72, 33, 106, 67 and 13; XOR undoes itself, so
			// running the same keys over the result gives back the input.
			switch (i % 5) {
			case 0:
				key = 72;
				break;
			case 1:
				key = 33;
				break;
			case 2:
				key = 106;
				break;
			case 3:
				key = 67;
				break;
			default:
				key = 13;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
