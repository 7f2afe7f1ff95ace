/*
 * A script tree item that also carries a numeric database id.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptTreeItem;

public interface DBItem extends ScriptTreeItem {
 public int getId();
}
