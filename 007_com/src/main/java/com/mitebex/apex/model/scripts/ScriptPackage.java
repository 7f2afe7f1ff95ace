/*
 * Adds setters for the fields of ScriptPackageMetaData, plus the owning Organization and the
 * package's set of versions, which has both a getter and a setter.
 */
package com.mitebex.apex.model.scripts;

import com.mitebex.apex.model.location.Organization;
import java.util.Set;

/**
 * A named, typed package of scripts of one organization, with its versions.
 */
public interface ScriptPackage extends ScriptPackageMetaData {
    void setId(long id);
    void setName(String name);
    void setType(ScriptPackageType type);
    void setDescription(String description);
    Set<ScriptPackageVersion> getVersions();
    void setVersions(Set<ScriptPackageVersion> versions);
    Organization getOrganization();
    void setOrganization(Organization organization);
}
