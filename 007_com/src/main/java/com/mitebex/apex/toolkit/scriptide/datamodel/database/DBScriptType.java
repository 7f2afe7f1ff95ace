/*
 * A database item that belongs to exactly one ScriptType, which getType returns.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.model.scripts.ScriptType;

public interface DBScriptType extends DBItem {
 public ScriptType getType();
}
