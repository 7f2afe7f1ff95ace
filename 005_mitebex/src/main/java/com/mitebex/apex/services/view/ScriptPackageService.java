/*
 * Declares script package management. It takes a DataSource through setDataSource, adds or updates
 * packages, and lists package metadata and version metadata. It also checks versions in and out,
 * promotes one version to production by id, and imports packages for an organization from XML
 * input, returning a boolean.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageMetaData;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionMetaData;
import java.io.InputStream;
import java.util.Collection;
import javax.sql.DataSource;

public interface ScriptPackageService {

    void setDataSource(DataSource dataSource);

    void checkInScriptPackageVersion(ScriptPackageVersion scriptPackageVersion);

    void addOrUpdateScriptPackage(ScriptPackage scriptPackage);

    Collection<ScriptPackageMetaData> getAvailableScriptPackages();

    Collection<ScriptPackageVersionMetaData> getScriptPackageVersions(long scriptPackageId);

    ScriptPackageVersion checkOutScriptPackageVersion(long scriptPackageVersionId);

    void promoteScriptPackageVersionToProduction(long newProductionVersionId);

    void addNewScriptPackage(ScriptPackage scriptPackage);

    boolean importScriptPackages(Organization organization, InputStream xmlInputData);
}
