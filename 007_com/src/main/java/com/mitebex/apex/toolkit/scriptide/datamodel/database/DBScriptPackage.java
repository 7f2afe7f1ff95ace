/*
 * Joins a ScriptPackage tree item with a database id.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptPackage;

public interface DBScriptPackage extends ScriptPackage, DBItem {
}
