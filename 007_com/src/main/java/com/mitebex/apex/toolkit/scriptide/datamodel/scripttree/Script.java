package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

/**
 * A script of a package version.
 */
public interface Script extends ScriptTreeItem {

	/**
	 * Returns the notes of this script.
	 */
	String getNotes();
}
