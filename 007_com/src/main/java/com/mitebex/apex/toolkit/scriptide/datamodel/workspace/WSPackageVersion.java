package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.PackageVersion;

/**
 * A package version in the workspace.
 */
public interface WSPackageVersion extends PackageVersion, WSItem {
}
