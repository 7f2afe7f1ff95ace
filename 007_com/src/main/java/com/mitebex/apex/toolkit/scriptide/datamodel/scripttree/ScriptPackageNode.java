/*
 * Stores a script package's name, type and description as node properties under Localization XML
 * tags, converting the type to and from its enum constant name. The name and type are required;
 * the description is optional and is stored as an empty string when absent.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import org.w3c.dom.Element;

/**
 * A script package node of a script tree; its children are package version nodes.
 */
public class ScriptPackageNode extends Node implements ScriptPackage {
	private static final long serialVersionUID = 1L;

	private static final String KEY_NAME = "name";
	private static final String KEY_TYPE = "type";
	private static final String KEY_DESCRIPTION = "description";

	/**
	 * Creates a script package node.
	 * @param name the name of the package
	 * @param type the type of the package
	 * @param description the description of the package (null for none)
	 */
	public ScriptPackageNode(String name, ScriptPackageType type, String description) {
		super(true);
		// The constructor goes through the setters, so a null name or type fails in Validator just
		// as a later change would.
		setName(name);
		setType(type);
		setDescription(description);
	}

	/**
	 * Creates a script package node from its stored properties.
	 */
	public ScriptPackageNode(Element element) {
		// Properties are taken as stored without validation; a bad type shows up only when getType
		// parses it.
		super(element, true);
	}

	public String getName() {
		return getProperty(Localization.getXMLTag(KEY_NAME));
	}

	public void setName(String name) {
		Validator.nonnull(name);
		setProperty(Localization.getXMLTag(KEY_NAME), name);
	}

	public ScriptPackageType getType() {
		// valueOf needs the stored text to be an exact ScriptPackageType name, as setType writes
		// it; anything else throws IllegalArgumentException.
		return ScriptPackageType.valueOf(getProperty(Localization.getXMLTag(KEY_TYPE)));
	}

	public void setType(ScriptPackageType type) {
		Validator.nonnull(type);
		setProperty(Localization.getXMLTag(KEY_TYPE), type.name());
	}

	public String getDescription() {
		return getProperty(Localization.getXMLTag(KEY_DESCRIPTION));
	}

	public void setDescription(String description) {
		// A null description is stored as "", so getDescription never returns null for a package
		// built by the first constructor.
		setProperty(Localization.getXMLTag(KEY_DESCRIPTION), description == null ? "" : description);
	}
}
