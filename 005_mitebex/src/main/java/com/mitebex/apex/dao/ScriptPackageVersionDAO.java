/*
 * Declares read access to script package versions by version id, domain name, package name,
 * organization and name, or notification id. It also covers the production and default versions,
 * the package names in use and the script names of one type. Versions are written through
 * saveOrUpdate.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptType;

import java.util.List;

public interface ScriptPackageVersionDAO {

	public ScriptPackageVersion getScriptPackageVersion(long packageVersionId);

	public ScriptPackageVersion getScriptPackageByDomain(String domainName);

	public ScriptPackageVersion getProductionScriptPackageVersion(long scriptPackageId);

	public ScriptPackageVersion getDefaultScriptPackage();

	public ScriptPackageVersion getScriptPackageByName(String scriptPackageName);
	/**
	 * Names the organization by a String name, while isScriptPackageNameInUse names it by a key.
	 */
	public ScriptPackageVersion getScriptPackageInOrgByName(String orgName, String scriptPackageName);

	public List<ScriptPackageVersion> getScriptPackageVersionsByName(String scriptPackageName);

	public List<String> getAllScriptPackageNames();

	/**
	 * Narrows names by both the package name and a ScriptType, whose parameter is called
	 * targetClass.
	 */
	public List<String> getScriptNamesByType(String scriptPackageName,
			ScriptType targetClass);

	public ScriptPackageVersion getScriptPackageVersionByNotification(long notificationId);

    public void saveOrUpdate(ScriptPackageVersion scriptPackageVersion);

    /**
     * @return true when a script package version of any status has the name in the organization
     */
    public boolean isScriptPackageNameInUse(String orgKey, String name);
}
