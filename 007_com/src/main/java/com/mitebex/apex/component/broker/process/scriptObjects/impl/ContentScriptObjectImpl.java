/*
 * Script object whose only behavior is giving each new instance a default name, computed once when
 * the class loads and shared by all instances.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.scriptObjects.ContentScriptObject;

public class ContentScriptObjectImpl extends TelviRoScriptObjectImpl implements ContentScriptObject {

	private static final String defaultName;

	static {
		// XORs each character with a repeating five-value key
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? '\u001b' : 'u') : '{') : '\'') : '\u001a'));
		}
		// Interning yields the canonical pooled copy of the computed name.
		defaultName = new String(chars).intern();
	}

	/**
	 * Runs after the static block, so defaultName is always set here.
	 */
	public ContentScriptObjectImpl() {
		setName(defaultName);
	}

}
