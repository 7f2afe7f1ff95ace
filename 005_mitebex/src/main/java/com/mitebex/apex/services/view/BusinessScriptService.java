/*
 * Declares lookups and saves of scripts, script packages and their versions. A
 * ScriptPackageVersion can be found by domain, id, name, organization and name, a package's
 * production version or a notification; three saveOrUpdate overloads store packages, scripts and
 * versions.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptType;

import java.util.List;

/**
 * <p>
 * This Interface is responsible for providing access to business logic related to scripts
 * </p>
 */
public interface BusinessScriptService {

    public ScriptPackageVersion getScriptPackageVersionByDomain(String domain);

    /**
     * Takes no arguments; which version counts as the default is left to the implementation.
     */
    public ScriptPackageVersion getDefaultBusinessScript();

    public ScriptPackageVersion getScriptPackageVersion(long scriptPackageVersionId);

    public ScriptPackageVersion getScriptPackageVersionByName(String scriptName);

    public ScriptPackageVersion getScriptPackageVersionInOrgByName(String orgName, String scriptName);

    /**
     * Takes the id of a ScriptPackage, not of a version.
     */
    public ScriptPackageVersion getProductionScriptPackageVersion(long scriptPackageId);

    public List<String> getAllScriptPackageNames();

    public List<String> getScriptNamesByType(String scriptPackageName, ScriptType scriptType);

    /**
     * Unlike getScriptPackageVersionByName, returns every version with that name as a list.
     */
    public List<ScriptPackageVersion> getScriptPackageVersionsByName(String name);

    public ScriptPackage getScriptPackage(long scriptPackageId);

    public List<ScriptPackage> getScriptPackages(long organizationId);

    public ScriptPackageVersion getScriptPackageVersionByNotification(long notificationId);

    public void saveOrUpdate(ScriptPackage scriptPackage);

    public void saveOrUpdate(Script script);

    public void saveOrUpdate(ScriptPackageVersion scriptPackageVersion);

    /**
     * @return true when a script package of the organization already has the name
     */
    public boolean isScriptPackageNameInUse(String orgKey, String name);

}
