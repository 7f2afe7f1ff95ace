package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptTreeItem;

/**
 * An item of the workspace tree.
 */
public interface WSItem extends ScriptTreeItem {

    /**
     * Returns the text shown for this item in window titles.
     */
    String getTitleString();
}
