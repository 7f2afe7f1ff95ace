package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import javax.swing.tree.TreeNode;

/**
 * An item of a script tree (root, organization, script package, package version, script type or
 * script), in the workspace or in the database.
 */
public interface ScriptTreeItem extends TreeNode {

	/**
	 * Returns the name of this item.
	 */
	String getName();
}
