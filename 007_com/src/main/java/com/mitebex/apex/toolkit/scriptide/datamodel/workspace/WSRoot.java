package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Root;

/**
 * The root of the workspace tree.
 */
public interface WSRoot extends Root, WSItem {
}
