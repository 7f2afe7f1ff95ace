/*
 * Thin service layer over three script DAOs: one for scripts, one for script packages and one for
 * script package versions. Each read or save forwards its arguments to one DAO and returns the
 * result unchanged, adding no validation, caching or checks of its own. The DAOs are injected
 * through setters and must be set before any call. Most lookups, whether by id, domain, name,
 * organization and name, notification, default or production, go through the package-version DAO.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.ScriptDAO;
import com.mitebex.apex.dao.ScriptPackageDAO;
import com.mitebex.apex.dao.ScriptPackageVersionDAO;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.foundation.FoundationObject;

import java.util.List;

public class BusinessScriptServiceImpl extends FoundationObject implements BusinessScriptService {

	/**
	 * Injected collaborators; each is read only through its getter.
	 */
	private ScriptDAO scriptDAO;
	private ScriptPackageDAO scriptPackageDAO;
	private ScriptPackageVersionDAO scriptPackageVersionDAO;

	public ScriptDAO getScriptDAO() {
		return scriptDAO;
	}

	public void setScriptDAO(ScriptDAO scriptDAO) {
		this.scriptDAO = scriptDAO;
	}

	public ScriptPackageDAO getScriptPackageDAO() {
		return scriptPackageDAO;
	}

	public void setScriptPackageDAO(ScriptPackageDAO scriptPackageDAO) {
		this.scriptPackageDAO = scriptPackageDAO;
	}

	public ScriptPackageVersionDAO getScriptPackageVersionDAO() {
		return scriptPackageVersionDAO;
	}

	public void setScriptPackageVersionDAO(
			ScriptPackageVersionDAO scriptPackageVersionDAO) {
		this.scriptPackageVersionDAO = scriptPackageVersionDAO;
	}

	public ScriptPackageVersion getScriptPackageVersion(long id) {
		return getScriptPackageVersionDAO().getScriptPackageVersion(id);
	}

	/**
	 * Forwards the domain name to the DAO's getScriptPackageByDomain, whose result is returned as
	 * a package version.
	 */
	public ScriptPackageVersion getScriptPackageVersionByDomain(String domainName) {
		return getScriptPackageVersionDAO().getScriptPackageByDomain(
				domainName);
	}

	public ScriptPackageVersion getDefaultBusinessScript() {
		return getScriptPackageVersionDAO().getDefaultScriptPackage();
	}

	public ScriptPackageVersion getScriptPackageVersionByName(String packageName) {
		return getScriptPackageVersionDAO().getScriptPackageByName(packageName);
	}

	/**
	 * Scoped by organization name, unlike getScriptPackages, which takes an org id.
	 */
	public ScriptPackageVersion getScriptPackageVersionInOrgByName(
			String orgName, String packageName) {
		return getScriptPackageVersionDAO().getScriptPackageInOrgByName(orgName,
				packageName);
	}

	public List<String> getAllScriptPackageNames() {
		List<String> result = getScriptPackageVersionDAO()
				.getAllScriptPackageNames();
		return result;
	}

	public List<String> getScriptNamesByType(String packageName,
			ScriptType scriptType) {
		List<String> result = getScriptPackageVersionDAO()
				.getScriptNamesByType(packageName, scriptType);
		return result;
	}

	public List<ScriptPackageVersion> getScriptPackageVersionsByName(
			String packageName) {
		List<ScriptPackageVersion> result = getScriptPackageVersionDAO()
				.getScriptPackageVersionsByName(packageName);
		return result;
	}

	/**
	 * Takes the id of the package, not of a version, and returns the version that DAO selects as
	 * production.
	 */
	public ScriptPackageVersion getProductionScriptPackageVersion(
			long scriptPackageId) {
		return getScriptPackageVersionDAO()
				.getProductionScriptPackageVersion(scriptPackageId);
	}

	public ScriptPackage getScriptPackage(long id) {
		ScriptPackage scriptPackage = getScriptPackageDAO().getScriptPackage(id);
		return scriptPackage;
	}

	public List<ScriptPackage> getScriptPackages(long orgId) {
		List<ScriptPackage> scriptPackages = getScriptPackageDAO()
				.getScriptPackages(orgId);
		return scriptPackages;
	}

	/**
	 * Finds the package version through the id of a notification.
	 */
	public ScriptPackageVersion getScriptPackageVersionByNotification(
			long notificationId) {
		return getScriptPackageVersionDAO()
				.getScriptPackageVersionByNotification(notificationId);
	}

	/**
	 * Each saveOrUpdate overload hands its object to the DAO for that type; whether it inserts or
	 * updates is left to the DAO.
	 */
	public void saveOrUpdate(Script script) {
		getScriptDAO().saveOrUpdate(script);
	}

	public void saveOrUpdate(ScriptPackageVersion scriptPackageVer) {
		getScriptPackageVersionDAO().saveOrUpdate(scriptPackageVer);
	}

	public void saveOrUpdate(ScriptPackage scriptPackage) {
		getScriptPackageDAO().saveOrUpdate(scriptPackage);
	}
}
