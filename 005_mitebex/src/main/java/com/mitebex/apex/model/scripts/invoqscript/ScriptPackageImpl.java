/*
 * Holds the data of a script package: id, owning organization, name, type, description and a set
 * of versions. Its setters normalize or reject input so id is never negative and name, type and
 * versions are never null, and packages sort by name.
 */
package com.mitebex.apex.model.scripts.invoqscript;

import com.mitebex.apex.model.exceptions.ModelDataException;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageMetaData;
import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.foundation.FoundationObject;

import java.util.HashSet;
import java.util.Set;

public class ScriptPackageImpl extends FoundationObject implements ScriptPackage, Comparable {
	private long id = 0;
	private Organization organization;
	private String name = "";
	private ScriptPackageType type = ScriptPackageType.BUSINESS;
	private String description = ScriptPackageMetaData.UNSET_DESCRIPTION;
	private Set<ScriptPackageVersion> versions = new HashSet<ScriptPackageVersion>();
	
	
	public long getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public ScriptPackageType getType() {
		return type;
	}
	public String getDescription() {
		return description;
	}
	public void setId(long id) {
		// Zero and negative ids both collapse to 0: setId(-5) stores 0, setId(7) stores 7.
		if ( id <= 0 ) {
			this.id = 0;
		} else {
			this.id = id;
		}
	}
	public void setName(String name) {
		if ( name == null ) {
			throw new ModelDataException("Attempt to set null package name.");
		} else {
			// Stored trimmed, so " Sales " and "Sales" compare equal in compareTo.
			this.name = name.trim(); // Trim name
		}
	}
	public void setType(ScriptPackageType type) {
		if ( type == null ) {
			throw new ModelDataException("Attempt to set null package type.");
		} else {
			this.type = type;
		}
	}
	/**
	 * No null check here, unlike name and type, so description may become null.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	public Set<ScriptPackageVersion> getVersions() {
		return versions;
	}
	public void setVersions(Set<ScriptPackageVersion> versions) {
		if ( versions == null ) {
			throw new ModelDataException("Attempt to set null package versions.");
		} else {
			// The given set is kept as is, not copied into the default HashSet.
			this.versions = versions;
		}
	}
	public Organization getOrganization() {
		return organization;
	}
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}
	/**
	 * Compare an object versus name
	 * @param o Object to compare with
	 */
	public int compareTo(Object o) {
		// Case-sensitive name order via String.compareTo; passing an object that is not a
		// ScriptPackageImpl throws ClassCastException.
		return this.getName().compareTo(((ScriptPackageImpl)o).getName());
	}
}
