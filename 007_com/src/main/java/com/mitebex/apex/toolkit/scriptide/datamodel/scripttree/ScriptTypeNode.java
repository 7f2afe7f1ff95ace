/*
 * Models one script type as a tree node whose type is kept only as a stored text property, read
 * back under the localized XML tag for the key "type". The enum is rebuilt from that text on every
 * read, so the node's name always follows the stored type. The type constructor passes true to the
 * base and sets the type at once. The XML constructor takes whatever the element already holds.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import org.w3c.dom.Element;

/**
 * A script type node of a script tree (the scripts of one type in a package version); its
 * children are script nodes. The name of the node is the name of its type.
 */
public class ScriptTypeNode extends Node implements ScriptTreeItem {
	private static final long serialVersionUID = 1L;

	private static final String KEY_TYPE = "type";

	/**
	 * Creates a script type node for the given type.
	 */
	public ScriptTypeNode(ScriptType type) {
		super(true);
		setType(type);
	}

	/**
	 * Creates a script type node from its stored properties.
	 */
	public ScriptTypeNode(Element element) {
		super(element, true);
	}

	public ScriptType getType() {
		// ScriptType.valueOf throws IllegalArgumentException when the stored text names no
		// constant, so a bad or foreign property only fails here, at read time.
		return ScriptType.valueOf(getProperty(Localization.getXMLTag(KEY_TYPE)));
	}

	public void setType(ScriptType type) {
		Validator.nonnull(type);
		setProperty(Localization.getXMLTag(KEY_TYPE), type.name());
	}

	public String getName() {
		return getType().toString();
	}

	/**
	 * The name of a script type node is the name of its type.
	 */
	public void setName(String name) {
		setType(ScriptType.valueOf(name));
	}
}
