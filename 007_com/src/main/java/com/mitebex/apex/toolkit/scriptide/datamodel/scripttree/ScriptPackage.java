package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.model.scripts.ScriptPackageType;

/**
 * A script package of an organization; its children are package versions.
 */
public interface ScriptPackage extends ScriptTreeItem {

	/**
	 * Returns the type of this script package.
	 */
	ScriptPackageType getType();

	/**
	 * Returns the description of this script package.
	 */
	String getDescription();
}
