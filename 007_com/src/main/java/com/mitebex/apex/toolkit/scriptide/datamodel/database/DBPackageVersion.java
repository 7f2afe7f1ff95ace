/*
 * Joins a PackageVersion tree item with a database id.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.PackageVersion;

public interface DBPackageVersion extends PackageVersion, DBItem {};
