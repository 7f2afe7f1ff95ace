package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptPackage;

/**
 * A script package in the workspace.
 */
public interface WSScriptPackage extends ScriptPackage, WSItem {
}
