package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

/**
 * The root of a script tree; its children are organizations.
 */
public interface Root extends ScriptTreeItem {
}
