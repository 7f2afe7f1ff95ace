/*
 * Holds a script package's id, name, type, owning organization, description and set of versions.
 * The constructor gives every field except organization a default, and the setters for id, name,
 * type and versions enforce rules on what they store, throwing ModelDataException for a null name,
 * type or versions set.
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

public class ScriptPackageImpl extends FoundationObject implements ScriptPackage {

    private long id;
    private String name;
    private ScriptPackageType type;
    private Organization organization;
    private String description;
    private Set<ScriptPackageVersion> versions;

    public ScriptPackageImpl() {
    	id = 0;
    	name = "";
    	type = ScriptPackageType.BUSINESS;
    	description = ScriptPackageMetaData.UNSET_DESCRIPTION;
    	versions = new HashSet<ScriptPackageVersion>();
    }
    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ScriptPackageType getType() {
        return type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setId(long id) {
        // Any id of zero or below is stored as 0; for example -5 becomes 0 while 7 stays 7.
        if (id > 0)
            this.id = id;
        else
            this.id = 0;
    }

    @Override
    public void setName(String name) {
        // Names are stored trimmed, so "  Sales " is kept as "Sales".
        if (name == null)
            throw new ModelDataException(strings[1]);
        else
            this.name = name.trim();
    }

    @Override
    public void setType(ScriptPackageType type) {
        if (type == null)
            throw new ModelDataException(strings[2]);
        else
            this.type = type;
    }

    @Override
    public void setDescription(String description) {
        // No validation: null is accepted and replaces the UNSET_DESCRIPTION default.
        this.description = description;
    }

    @Override
    public Set<ScriptPackageVersion> getVersions() {
        // Returns the stored set itself, so callers that add or remove versions change this
        // package directly.
        return versions;
    }

    @Override
    public void setVersions(Set<ScriptPackageVersion> versions) {
        // A non-null set is kept as given rather than copied.
        if (versions == null)
            throw new ModelDataException(strings[0]);
        else
            this.versions = versions;
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }
    
    private static final String[] strings;
    static {
    	// Messages are picked by index: 0 for versions, 1 for name, 2 for type.
    	strings = new String[] { "", "", "" };
    }
}
