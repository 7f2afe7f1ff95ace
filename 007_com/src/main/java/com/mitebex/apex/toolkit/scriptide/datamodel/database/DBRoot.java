/*
 * A Root tree item that also takes on the DBItem id contract.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Root;

public interface DBRoot extends Root, DBItem {
}
