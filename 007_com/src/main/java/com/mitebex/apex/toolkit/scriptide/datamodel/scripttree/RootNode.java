/*
 * Holds the tree's root name as a node property under the Localization tag for name; the name is
 * required and is checked whenever it is set.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import org.w3c.dom.Element;

/**
 * The root node of a script tree.
 */
public class RootNode extends Node implements Root {
	private static final long serialVersionUID = 1L;

	private static final String KEY_NAME = "name";

	/**
	 * Creates a root node with the given name.
	 */
	public RootNode(String name) {
		super(true);
		setName(name);
	}

	/**
	 * Creates a root node from its stored properties.
	 */
	public RootNode(Element element) {
		// This constructor skips the null check that setName makes, so a stored root is read back
		// through getName as it was stored.
		super(element, true);
	}

	public String getName() {
		return getProperty(Localization.getXMLTag(KEY_NAME));
	}

	public void setName(String name) {
		Validator.nonnull(name);
		setProperty(Localization.getXMLTag(KEY_NAME), name);
	}
}
