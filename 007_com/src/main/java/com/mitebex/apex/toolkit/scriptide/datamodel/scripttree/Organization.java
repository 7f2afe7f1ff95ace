package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

/**
 * This interface is an abstract representation of an <code>Organization</code> in the script tree.
 */
public interface Organization extends ScriptTreeItem {
	/**
	 * Returns the orgID corresponding to this organization.
	 */
	int getOrgId();

	/**
	 * Returns the name of this organization.
	 */
	String getName();
	
}
