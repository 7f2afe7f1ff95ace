/*
 * Declares the administration side of script packages: reading package metadata by organization id
 * and name, and saving packages, package versions and single scripts. A version can be read by id,
 * updated, checked out by id and promoted to production by id. Metadata can be listed for all
 * packages or for the versions of one package id.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageMetaData;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionMetaData;

import java.util.List;

public interface ScriptPackageAdminDAO {

    public ScriptPackageMetaData getScriptPackageMetaData(long orgId, String name);

    public void saveScriptPackage(ScriptPackage scriptPackage);

    /**
     * The package to update is named by organization id and name, apart from the ScriptPackage
     * argument, so the caller supplies both.
     */
    public void updateScriptPackage(long orgId, String name, ScriptPackage scriptPackage);

    public void saveScriptPackageVersion(ScriptPackageVersion scriptPackageVersion);

    public void saveScript(Script script);

    public List<ScriptPackageMetaData> getScriptPackagesMetaData();	
    
    public ScriptPackage getScriptPackageByVersion(ScriptPackageVersion packageVersion);


	public void updateScript(Script script);

	public ScriptPackageVersion getScriptPackageVersion(long scriptPackageId);

	public void updateScriptPackageVersion(ScriptPackageVersion packageVersion);

	public List<ScriptPackageVersionMetaData> getMetaDataForScriptPackageVersion(long packageId);

	/**
	 * Takes only a version id, so callers need no loaded version object to promote it.
	 */
	public void promoteVersionToProduction(long packageVersionId);

	public ScriptPackageVersion checkOutScriptPackageVersion(long versionId);


}
