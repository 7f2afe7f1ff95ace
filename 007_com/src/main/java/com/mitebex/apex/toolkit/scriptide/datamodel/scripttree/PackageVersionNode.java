/*
 * Keeps a package version's revision, label, status, notes and package type as string properties
 * of the node, each under a Localization XML tag. Enums are converted by constant name and the
 * revision by its decimal text. The node's name is its label, and a missing label is stored as the
 * prefix so that isUnlabelled recognizes it later. Setters check the required values, and getters
 * parse the stored text back on every call.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import org.w3c.dom.Element;

/**
 * A package version node of a script tree; its children are script type nodes. The name of the
 * node is its version label; a version without a label is named {@link #NULLLABEL_PREFIX}.
 */
public class PackageVersionNode extends Node implements PackageVersion {
	private static final long serialVersionUID = 1L;

	private static final String KEY_REVISION = "revision";
	private static final String KEY_VERSION = "version";
	private static final String KEY_STATUS = "status";
	private static final String KEY_NOTES = "notes";
	private static final String KEY_TYPE = "type";

	/**
	 * Creates a package version node.
	 * @param revision the revision number
	 * @param version the version label (null or empty for none)
	 * @param status the status of the version
	 * @param notes the notes (null for none)
	 * @param type the type of the script package
	 */
	public PackageVersionNode(Long revision, String version, ScriptPackageVersionStatus status, String notes,
			ScriptPackageType type) {
		super(true);
		// Each setter applies its own rule: a null revision, status or type fails in Validator,
		// while a null version or null notes is replaced by a default.
		setRevision(revision);
		setVersion(version);
		setStatus(status);
		setNotes(notes);
		setType(type);
	}

	/**
	 * Creates a package version node from its stored properties.
	 */
	public PackageVersionNode(Element element) {
		super(element, true);
	}

	/**
	 * Returns <code>true</code> if the label is no label of its own: null, blank, or a name given
	 * to an unlabelled version.
	 */
	public static boolean isNullLabel(String version) {
		// startsWith also catches numbered names, e.g. "Unlabelled 2" counts as no label, as does
		// any label a user gives that begins with the prefix; the check is case-sensitive, so
		// "unlabelled" is a real label.
		return version == null || version.trim().length() == 0 || version.startsWith(NULLLABEL_PREFIX);
	}

	public String getName() {
		return getVersion();
	}

	public void setName(String name) {
		setVersion(name);
	}

	public String getVersion() {
		return getProperty(Localization.getXMLTag(KEY_VERSION));
	}

	public void setVersion(String version) {
		// A null or blank label, e.g. "  ", is stored as NULLLABEL_PREFIX, so a node built by the
		// first constructor never returns null from getVersion.
		setProperty(Localization.getXMLTag(KEY_VERSION),
				version == null || version.trim().length() == 0 ? NULLLABEL_PREFIX : version);
	}

	public boolean isUnlabelled() {
		return isNullLabel(getVersion());
	}

	public Long getRevision() {
		// A missing or non-numeric revision makes Long.valueOf throw NumberFormatException.
		return Long.valueOf(getProperty(Localization.getXMLTag(KEY_REVISION)));
	}

	public void setRevision(Long revision) {
		Validator.nonnull(revision);
		setProperty(Localization.getXMLTag(KEY_REVISION), revision.toString());
	}

	public ScriptPackageVersionStatus getStatus() {
		// valueOf needs the exact constant name that setStatus writes; any other text throws
		// IllegalArgumentException.
		return ScriptPackageVersionStatus.valueOf(getProperty(Localization.getXMLTag(KEY_STATUS)));
	}

	public void setStatus(ScriptPackageVersionStatus status) {
		Validator.nonnull(status);
		setProperty(Localization.getXMLTag(KEY_STATUS), status.name());
	}

	public String getNotes() {
		return getProperty(Localization.getXMLTag(KEY_NOTES));
	}

	public void setNotes(String notes) {
		// Null notes are stored as an empty string, so getNotes returns "" rather than null.
		setProperty(Localization.getXMLTag(KEY_NOTES), notes == null ? "" : notes);
	}

	public ScriptPackageType getType() {
		// Like getStatus, this accepts only the exact constant name that setType wrote.
		return ScriptPackageType.valueOf(getProperty(Localization.getXMLTag(KEY_TYPE)));
	}

	public void setType(ScriptPackageType type) {
		Validator.nonnull(type);
		setProperty(Localization.getXMLTag(KEY_TYPE), type.name());
	}
}
