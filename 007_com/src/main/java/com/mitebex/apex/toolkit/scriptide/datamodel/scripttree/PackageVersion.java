package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;

/**
 * A version of a script package; its children are script types. A version is identified by its
 * revision number and may carry a version label.
 */
public interface PackageVersion extends ScriptTreeItem {

	/**
	 * The label given to versions that have none; several unlabelled versions of one package get
	 * a number after it.
	 */
	String NULLLABEL_PREFIX = "Unlabelled";

	/**
	 * Returns the version label.
	 */
	String getVersion();

	/**
	 * Returns the revision number.
	 */
	Long getRevision();

	/**
	 * Returns the status of this version.
	 */
	ScriptPackageVersionStatus getStatus();

	/**
	 * Returns the notes of this version.
	 */
	String getNotes();

	/**
	 * Returns the type of the script package this version belongs to.
	 */
	ScriptPackageType getType();

	/**
	 * Returns <code>true</code> if this version has no label of its own.
	 */
	boolean isUnlabelled();
}
