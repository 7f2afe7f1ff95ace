/*
 * Holds one version of a script package. Its id and revision are clamped to zero or above, its
 * version label and notes fall back to unset markers, its status is required, and it keeps a set
 * of scripts. Scripts join through addScript, which links each accepted script back to this
 * version; the lookups then scan that set by name, by type, or by both. The owning package is held
 * only as a transient reference, while the package name is a plain string that the copy
 * constructor takes as its own argument.
 */
package com.mitebex.apex.model.scripts.invoqscript;

import com.mitebex.apex.model.exceptions.ModelDataException;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionMetaData;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.foundation.FoundationObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScriptPackageVersionImpl extends FoundationObject implements ScriptPackageVersion {
	
	private long id;
	private long revision;
	private String version;
	private String scriptPackageName;
	private ScriptPackageVersionStatus status;
	private String notes;
	/**
	 * Marked transient, so Java serialization skips it and a deserialized instance has it null
	 * until setScriptPackage is called again.
	 */
	private transient ScriptPackage scriptPackage;
	private Set<Script> scripts;
	
	public ScriptPackageVersionImpl() {
		this.id = 0;
		this.revision = 0;
		this.version = ScriptPackageVersionMetaData.UNSET_VERSION;
		this.status = ScriptPackageVersionStatus.DEVELOPMENT;
		this.notes = ScriptPackageVersionMetaData.UNSET_NOTES;
		this.scriptPackage = null;
		this.scripts = new HashSet<Script>();
	}
	
	/**
	 * Copies the scalar fields and the script references into a new HashSet, so adding to or
	 * removing from this set leaves the source's set alone; the Script objects themselves are
	 * shared and are not relinked to this version, and scriptPackage stays null.
	 */
	public ScriptPackageVersionImpl(ScriptPackageVersion source, String scriptPkgName) {
		this.id = source.getId();
		this.revision = source.getRevision();
		this.version = source.getVersion();
		this.status = source.getStatus();
		this.notes = source.getNotes();
		this.scriptPackageName = scriptPkgName;
		this.scripts = new HashSet<Script>();
		for (Script script : source.getScripts()) {
			this.scripts.add(script);
		}
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public long getRevision() {
		return this.revision;
	}
	
	@Override
	public String getVersion() {
		return this.version;
	}

	@Override
	public ScriptPackageVersionStatus getStatus() {
		return this.status;
	}

	@Override
	public String getNotes() {
		return this.notes;
	}

	@Override
	public void setId(long id) {
		// Zero and negative ids collapse to 0, so setId(-5) stores 0.
		if (id <= 0) {
			this.id = 0;
		} else {
			this.id = id;
		}
	}

	@Override
	public void setRevision(long revision) {
		if (revision <= 0) {
			this.revision = 0;
		} else {
			this.revision = revision;
		}
	}
	
	@Override
	public void setVersion(String version) {
		if (version != null) {
			// Trimming first means blank input such as "   " ends up empty and is stored as
			// UNSET_VERSION, the same as null.
			version = version.trim();
		}
		if ((version == null) || (version.length() == 0)) {
			this.version = ScriptPackageVersionMetaData.UNSET_VERSION;
		} else {
			this.version = version;
		} 
	}

	@Override
	public void setStatus(ScriptPackageVersionStatus status) {
		if (status == null) {
			throw new ModelDataException("Attempt to set null version status.");
		}
		this.status = status;
	}

	@Override
	public void setNotes(String notes) {
		if (notes != null) {
			notes = notes.trim();
		}
		if ((notes == null) || (notes.length() == 0)) {
			this.notes = ScriptPackageVersionMetaData.UNSET_NOTES;
		} else {
			this.notes = notes;
		} 
	}
	
	@Override
	public ScriptPackage getScriptPackage() {
		return this.scriptPackage;
	} 
	
	@Override
	public void setScriptPackage(ScriptPackage scriptPackage) {
		this.scriptPackage = scriptPackage;
	}

	@Override
	public Set<Script> getScripts() {
		// Returns the live set, so callers that add to it directly bypass the back-link that
		// addScript sets.
		return this.scripts;
	}

	@Override
	public void setScripts(Set<Script> scripts) {
		if (scripts == null) {
			throw new ModelDataException("Attempt to set null version scripts.");
		}
		// Keeps the caller's set itself rather than a copy.
		this.scripts = scripts;
	}

	@Override
	public boolean addScript(Script script) {
		boolean retVal = false;
		// The back-reference is set only when the set accepts the script; a script already present
		// by equals and hashCode is left as it is and false is returned.
		if (this.getScripts().add(script)) {
			script.setScriptPackageVersion(this);
			retVal = true;
		}
		return retVal;
	}

	@Override
	public Script getScript(String scriptName, ScriptType type) {
		// scriptName must be non-null, since it is trimmed before the scan; the name match ignores
		// case, so " Main " finds a script named "main", and the type is compared by identity.
		scriptName = scriptName.trim();
		for (Script script : this.getScripts()) {
			if ((script.getType_2() == type) && (script.getName().equalsIgnoreCase(scriptName))) {
				return script;
			}
		}
		return null;
	}

	@Override
	public Script getScript(String scriptName) {
		scriptName = scriptName.trim();
		for (Script script : this.getScripts()) {
			if (script.getName().equalsIgnoreCase(scriptName)) {
				return script;
			}
		}
		return null;
	}

	@Override
	public List<Script> getScriptsByType(ScriptType scriptType) {
		// Always returns a new list, empty when nothing matches, so callers may modify it without
		// touching the version's set.
		List<Script> scripts = new ArrayList<Script>();
		for (Script script : this.getScripts()) {
			if (script.getType_2() == scriptType) {
				scripts.add(script);
			}
		}
		return scripts;
	}

	@Override
	public Script getMainScript() {
		// Returns the first PROCESS script found; uniqueness is not enforced
		List<Script> scripts = this.getScriptsByType(ScriptType.PROCESS);
		if ((scripts == null) || (scripts.size() == 0)) {
			return null;
		}
		return this.getScriptsByType(ScriptType.PROCESS).get(0);
	}

	@Override
	public String getScriptPackageName() {
		return this.scriptPackageName;
	}

	@Override
	public void setScriptPackageName(String scriptPackageName) {
		this.scriptPackageName = scriptPackageName;
	}
}
