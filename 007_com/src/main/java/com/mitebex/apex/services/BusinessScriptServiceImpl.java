/*
 * Gives access to script packages, their versions and single scripts by passing each call straight
 * to one of three injected DAOs. Scripts go to ScriptDAO and packages go to ScriptPackageDAO.
 * Versions, plus the name, domain, type and notification lookups, go to ScriptPackageVersionDAO.
 * The getters return the DAOs without checks, so all three setters must run before use.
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

/**
 * This class provides access to data related to the different notification and
 * transformation scripts.
 *
 */
public class BusinessScriptServiceImpl extends FoundationObject implements BusinessScriptService {

    /**
     * Each field stays null until its setter runs; a call needing it before then throws
     * NullPointerException.
     */
    private ScriptDAO scriptDAO;
    private ScriptPackageDAO scriptPackageDAO;
    private ScriptPackageVersionDAO scriptPackageVersionDAO;

    public ScriptDAO getScriptDAO() {
        return scriptDAO;
    }

    public void setScriptDAO(final ScriptDAO scriptDAO) {
        this.scriptDAO = scriptDAO;
    }

    public ScriptPackageDAO getScriptPackageDAO() {
        return scriptPackageDAO;
    }

    public void setScriptPackageDAO(final ScriptPackageDAO scriptPackageDAO) {
        this.scriptPackageDAO = scriptPackageDAO;
    }

    public ScriptPackageVersionDAO getScriptPackageVersionDAO() {
        return scriptPackageVersionDAO;
    }

    public void setScriptPackageVersionDAO(final ScriptPackageVersionDAO scriptPackageVersionDAO) {
        this.scriptPackageVersionDAO = scriptPackageVersionDAO;
    }

    public ScriptPackageVersion getScriptPackageVersion(long id) {
        return getScriptPackageVersionDAO().getScriptPackageVersion(id);
    }

    public ScriptPackageVersion getScriptPackageVersionByDomain(final String domain) {
        return getScriptPackageVersionDAO().getScriptPackageByDomain(domain);
    }

    /**
     * The default comes from the version DAO's default-package lookup, not from a name or id.
     */
    public ScriptPackageVersion getDefaultBusinessScript() {
        return getScriptPackageVersionDAO().getDefaultScriptPackage();
    }

    public ScriptPackageVersion getScriptPackageVersionByName(final String name) {
        return getScriptPackageVersionDAO().getScriptPackageByName(name);
    }

    public ScriptPackageVersion getScriptPackageVersionInOrgByName(final String orgName, final String name) {
        return getScriptPackageVersionDAO().getScriptPackageInOrgByName(orgName, name);
    }

    public List<String> getAllScriptPackageNames() {
        return getScriptPackageVersionDAO().getAllScriptPackageNames();
    }

    /**
     * The package is given as a name string, not an id, and is passed to the version DAO with the
     * type.
     */
    public List<String> getScriptNamesByType(final String scriptPackage, final ScriptType scriptType) {
        return getScriptPackageVersionDAO().getScriptNamesByType(scriptPackage, scriptType);
    }

    public List<ScriptPackageVersion> getScriptPackageVersionsByName(final String name) {
        return getScriptPackageVersionDAO().getScriptPackageVersionsByName(name);
    }

    public ScriptPackageVersion getProductionScriptPackageVersion(long id) {
        return getScriptPackageVersionDAO().getProductionScriptPackageVersion(id);
    }

    public ScriptPackage getScriptPackage(long id) {
        return getScriptPackageDAO().getScriptPackage(id);
    }

    public List<ScriptPackage> getScriptPackages(long id) {
        return getScriptPackageDAO().getScriptPackages(id);
    }

    public ScriptPackageVersion getScriptPackageVersionByNotification(long notificationId) {
        return getScriptPackageVersionDAO().getScriptPackageVersionByNotification(notificationId);
    }

    /**
     * The three saveOrUpdate overloads are chosen by the argument's static type, each going to the
     * DAO for that type.
     */
    public void saveOrUpdate(Script script) {
        getScriptDAO().saveOrUpdate(script);
    }

    public void saveOrUpdate(ScriptPackageVersion scriptVersion) {
        getScriptPackageVersionDAO().saveOrUpdate(scriptVersion);
    }

    public void saveOrUpdate(ScriptPackage scriptPackage) {
        getScriptPackageDAO().saveOrUpdate(scriptPackage);
    }

    /**
     * Name use is checked through the version DAO, scoped by orgKey rather than an organization
     * object.
     */
    public boolean isScriptPackageNameInUse(String orgKey, String name) {
        return getScriptPackageVersionDAO().isScriptPackageNameInUse(orgKey, name);
    }
}
