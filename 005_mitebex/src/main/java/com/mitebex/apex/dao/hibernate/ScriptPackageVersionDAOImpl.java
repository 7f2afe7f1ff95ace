package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ScriptPackageVersionDAO;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Implementation of {@link ScriptPackageVersionDAO}.
 */
public class ScriptPackageVersionDAOImpl extends HibernateDaoSupport
                                            implements ScriptPackageVersionDAO
{
    /**
     * Only versions in PRODUCTION status match, and that status is spliced into the query text
     * from the enum's toString, so stored values must equal it. The inner joins drop versions that
     * have no package.
     */
    private static final String GET_SCRIPT_PACKAGES_BY_DOMAIN =
            "select spv" +
                    " from " + "com.mitebex.apex.model.EventDomainImpl" + " as e" +
                    " inner join e.scriptPackageVersion as spv" +
                    " inner join spv.scriptPackage as sp" +
                    " where spv.status = '" + ScriptPackageVersionStatus.PRODUCTION.toString() + "' " +
                    "and e.name = ? ";

    /**
     * Shared by getScriptPackageByName and getScriptPackageVersionsByName. The condition on
     * sp.name also drops versions that have no package, despite the outer join.
     */
    private static final String GET_SCRIPT_PACKAGE_BY_NAME =
            "select spv" +
                    " from " + ScriptPackageVersionImpl.class.getName() + " as spv" +
                    " left outer join spv.scriptPackage as sp" +
                    " where spv.status = '" + ScriptPackageVersionStatus.PRODUCTION.toString() + "' " +
                    "and sp.name = ? ";

    /**
     * Named parameters pname and oname are bound in getScriptPackageInOrgByName.
     */
    private static final String GET_SCRIPT_PACKAGE_BY_NAME_IN_ORG =
            "select spv" +
                    " from " + ScriptPackageVersionImpl.class.getName() + " as spv" +
                    " left outer join spv.scriptPackage as sp" +
                    " where spv.status = '" + ScriptPackageVersionStatus.PRODUCTION.toString() + "' " +
                    "and sp.name = :pname and sp.organization.name = :oname";
    

    /**
     * There is no distinct, so a package with several production versions yields its name once per
     * version. A production version with no package yields a null name.
     */
    private static final String GET_ALL_SCRIPT_PACKAGE_NAMES =
            "select sp.name" +
                    " from " + ScriptPackageVersionImpl.class.getName() + " as spv" +
                    " left outer join spv.scriptPackage as sp" +
                    " where spv.status = '" + ScriptPackageVersionStatus.PRODUCTION.toString() + "' ";


    /**
     * Matches on the package id, not the version id.
     */
    private static final String GET_PRODUCTION_SCRIPT_PACKAGE_BY_ID =
            "select spv" +
                    " from " + ScriptPackageVersionImpl.class.getName() + " as spv" +
                    " left outer join spv.scriptPackage as sp" +
                    " where spv.status = '" + ScriptPackageVersionStatus.PRODUCTION.toString() + "' " +
                    "and sp.id= ? ";

    /**
     * The path through n.event acts as an inner join, so a notification with no event yields no
     * row.
     */
    private static final String GET_SCRIPT_PACKAGE_VERSION_BY_NOTIFICATION =
            "select n.event.scriptPackageVersion" + " from " +
                    "com.mitebex.apex.model.notifications.NotificationBase" + " as n" +
                    " where n.id = ?";

    private static final String DEFAULT_SCRIPT_NAME = "default";
    
    /**
         * {@inheritDoc}
         */
    public ScriptPackageVersion getScriptPackageVersion(long id)
    {
        // Null when no version has this id.
        return (ScriptPackageVersion) getHibernateTemplate().get(
                ScriptPackageVersionImpl.class, id);
    }

    /**
     * @return a package implementing the ScriptPackageVersion interface associated with
     * the specified Domain name.
     *
     * Returns null if the Domain deoes not exist.
     */
    public ScriptPackageVersion getScriptPackageByDomain(String domainName) {
        // With several production versions for the domain, the first row is returned. There is no
        // order by, so which one is first is not fixed.
        List<ScriptPackageVersionImpl> results = getHibernateTemplate().find(GET_SCRIPT_PACKAGES_BY_DOMAIN, domainName);
        if(results == null || results.isEmpty()) {
            return null;
        }

        // return any - TODO any one sufficient?
        return results.get(0);
    }

    /**
     * @return a package containing the default scripts.
     *
     * Returns null if none exists.
     */
    public ScriptPackageVersion getDefaultScriptPackage() {
        // Same rules as a lookup by name: only a production version of the package named "default"
        // is found.
        return getScriptPackageByName(DEFAULT_SCRIPT_NAME);
    }
    
   /**
     * @return a package implementing the ScriptPackageVersion interface with the specified name.
     * If more than one exists, return one of them.
     * Returns null if none exists.
     */
    public ScriptPackageVersion getScriptPackageByName(String packageName) {
        List<ScriptPackageVersionImpl> results = getHibernateTemplate().find(GET_SCRIPT_PACKAGE_BY_NAME, packageName);
        if(results == null || results.isEmpty()) {
            return null;
        }

        // return any - TODO any one sufficient?
        return results.get(0);
    }
   
        /**
     * @return a package implementing the ScriptPackageVersion interface with the specified name.
     * If more than one exists, return one of them.
     * Returns null if none exists.
     */
    public ScriptPackageVersion getScriptPackageInOrgByName(String orgName, String packageName) {
        // Same match as getScriptPackageByName, plus the package's organization name.
        Query query = getSession().createQuery(GET_SCRIPT_PACKAGE_BY_NAME_IN_ORG);
        query.setString("pname", packageName);
        query.setString("oname",orgName);
    	List<ScriptPackageVersionImpl> results = query.list();
        
        if(results == null || results.isEmpty()) {
            return null;
        }

        // return any - TODO any one sufficient?
        return results.get(0);
    }

    /**
     * @return all packages implementing the ScriptPackageVersion interface with the specified name.
     */
    public List<ScriptPackageVersion> getScriptPackageVersionsByName(String packageName) {
        // Gives an empty list, not null, when nothing matches.
        List<ScriptPackageVersion> results = getHibernateTemplate().find(GET_SCRIPT_PACKAGE_BY_NAME, packageName);
        if(results == null) {
            return null;
        }

        return results;
    }

    
    
    /**
     * @return names of all known script packages
     */
    public List<String> getAllScriptPackageNames() {
        List<String> results = getHibernateTemplate().find(GET_ALL_SCRIPT_PACKAGE_NAMES);
        if(results == null) {
            return null;
        }

        return results;
    }

    /**
     * @return names of all scripts of the specified type in the specified package. If
     * the specified package does not exist null is returned.
     *
     * @param packageName - name of the package.
     * @param scriptType - type of the script.
     */
    public List<String> getScriptNamesByType(String packageName, ScriptType scriptType) {
        // Names come from whichever production version the name lookup returns first. Null means
        // no production version exists. An empty list means there are no scripts of this type.
        ScriptPackageVersion spv = getScriptPackageByName(packageName);
        if(spv == null) {
            return null;
        }

        List<String> scripts = new ArrayList<String>();
        for(Script s: spv.getScriptsByType(scriptType)) {
            scripts.add(s.getName());
        }

        return scripts;
    }


    /**
     * @return the production version of a script package with the specified id or null
     *  if such versions does not exist.
     */
    public ScriptPackageVersion getProductionScriptPackageVersion(long scriptPackageId)
    {
        // Several production versions of one package give several rows; only the first is used.
        List<ScriptPackageVersionImpl> results = getHibernateTemplate().find(
                GET_PRODUCTION_SCRIPT_PACKAGE_BY_ID, scriptPackageId);
        if(results == null || results.isEmpty())
        {
            return null;
        }

        // just return the first.
        return results.get(0);
    }

    /**
     * @param notificationId
     * @return the script package version associated with the notification with the specified id
     * or null if no such notification.
     */
    public ScriptPackageVersion getScriptPackageVersionByNotification(long notificationId)
    {
        // Null both for an unknown notification and for a notification without an event.
        List<ScriptPackageVersionImpl> results = getHibernateTemplate().find(
                GET_SCRIPT_PACKAGE_VERSION_BY_NOTIFICATION, notificationId);

        if(results == null || results.isEmpty())
        {
            return null;
        }
        return results.get(0);
    }

    /**
     * Saves or updates the specified script package version in the database.
     *
     * @param scriptPackageVersion a script package version to save or update in the database.
     */
    public void saveOrUpdate(ScriptPackageVersion scriptPackageVersion) {
        // Inserts a transient instance, otherwise updates the persistent row.
        getHibernateTemplate().saveOrUpdate(scriptPackageVersion);
    }
}
