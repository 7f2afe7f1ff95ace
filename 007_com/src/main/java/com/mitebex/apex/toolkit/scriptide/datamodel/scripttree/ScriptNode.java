/*
 * Stores a script's name and notes as node properties under Localization tags; it is the only node
 * class here that passes false to the base constructor.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import org.w3c.dom.Element;

/**
 * A script node of a script tree; it has no children.
 */
public class ScriptNode extends Node implements Script {
	private static final long serialVersionUID = 1L;

	private static final String KEY_NAME = "name";
	private static final String KEY_NOTES = "notes";

	/**
	 * Creates a script node.
	 * @param name the name of the script
	 * @param notes the notes of the script (null for none)
	 */
	public ScriptNode(String name, String notes) {
		// Goes through the setters, so the same null rules apply as for a later change.
		super(false);
		setName(name);
		setNotes(notes);
	}

	/**
	 * Creates a script node from its stored properties.
	 */
	public ScriptNode(Element element) {
		super(element, false);
	}

	public String getName() {
		return getProperty(Localization.getXMLTag(KEY_NAME));
	}

	public void setName(String name) {
		Validator.nonnull(name);
		// Only reached after Validator has accepted the name, so a null name is never written.
		setProperty(Localization.getXMLTag(KEY_NAME), name);
	}

	public String getNotes() {
		return getProperty(Localization.getXMLTag(KEY_NOTES));
	}

	public void setNotes(String notes) {
		// Null notes become "", so getNotes returns the empty string for a script created without
		// notes.
		setProperty(Localization.getXMLTag(KEY_NOTES), notes == null ? "" : notes);
	}
}
