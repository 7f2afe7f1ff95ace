/*
 * Joins a Script tree item with a database id.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Script;

public interface DBScript extends Script, DBItem {}
