/*
 * Looks up script package versions through HQL on the Hibernate session, mostly keeping only
 * versions whose status is PRODUCTION, and saves them through the inherited generic save. Lookups
 * go by id, by event domain, by package name, by notification and by call-in type. Name lookups
 * can be global and exact, or scoped to a named organization and case-insensitive. Some methods
 * build on others: the default package is fetched by name, and script-name listings first load the
 * package by name and then walk its scripts. The production status is spliced into each query text
 * as a literal, while every other value is bound as a named parameter.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ScriptPackageVersionDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;
import com.mitebex.foundation.log.FormattedLogging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.query.Query;

/**
 * The implementation of a Data Access Object used for performing database
 * related operations on ScriptPackageVersion instances.
 * 
 */
public class ScriptPackageVersionDAOImpl  extends GenericDAOImpl implements ScriptPackageVersionDAO {

	
	private static FormattedLogging logger = FormattedLogging.getLogger(ScriptPackageVersionDAOImpl.class);

	/** HQL query for finding ScriptPackageVersionImpl by its special domain. */
	private static final String GET_SCRIPT_PACKAGES_BY_DOMAIN = "select spv from com.mitebex.apex.model.EventDomainImpl as e inner join e.scriptPackageVersion as spv inner join spv.scriptPackage as sp where spv.status = '" + ScriptPackageVersionStatus.PRODUCTION.toString() + "' and e.name = :domainName ";

	/** HQL query for finding ScriptPackageVersionImpl by name. */
	private static final String GET_SCRIPT_PACKAGE_BY_NAME = "select spv from com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl as spv left outer join spv.scriptPackage as sp where spv.status = '"
			+ ScriptPackageVersionStatus.PRODUCTION.toString() + "' and sp.name = :packageName ";
	
	/** HQL query for finding the production ScriptPackageVersionImpl by name within an organization. */
	private static final String GET_SCRIPT_PACKAGE_BY_NAME_IN_ORG = "select spv from com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl as spv left outer join spv.scriptPackage as sp where spv.status = '"
			+ ScriptPackageVersionStatus.PRODUCTION.toString() + "' and lower(sp.name) = lower(:pname) and lower(sp.organization.name) = lower(:oname)";
	
	/** HQL query for finding all ScriptPackageVersionImpl by name. */
	private static final String GET_ALL_SCRIPT_PACKAGE_BY_NAME_IN_ORG = "select spv from com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl as spv left outer join spv.scriptPackage as sp where lower(sp.name) = lower(:pname) and lower(sp.organization.name) = lower(:oname)";
	
	/** HQL query for finding the names of all production script packages. */
	private static final String GET_ALL_SCRIPT_PACKAGE_NAMES = "select sp.name from com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl as spv left outer join spv.scriptPackage as sp where spv.status = '"
			+ ScriptPackageVersionStatus.PRODUCTION.toString() + "' ";
	
	/** HQL query to get a script package by its ID and production status. */
	private static final String GET_PRODUCTION_SCRIPT_PACKAGE_BY_ID = "select spv from com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl as spv left outer join spv.scriptPackage as sp where spv.status = '" + ScriptPackageVersionStatus.PRODUCTION.toString() + "' and sp.id= :id ";

	/** HQL query to get a script package by THE ID OF ANY NOTIFICATION associated with it. */
	final static private String GET_SCRIPT_PACKAGE_VERSION_BY_NOTIFICATION = "select n.event.scriptPackageVersion from com.mitebex.apex.model.notifications.NotificationBase as n where n.id = :id";
	
	/** HQL query to get all production call-in script packages in an Organization */
	final static private String GET_CALLIN_SCRIPT_PACKAGE_IN_ORG = "select spv from com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl as spv left outer join spv.scriptPackage as sp where spv.status = '" + 
													ScriptPackageVersionStatus.PRODUCTION.toString() + 
													"' and sp.organization.id = :oid and sp.type = :callin";
	
	
	/** The name of the default script package in the database. */
	final static private String DEFAULT_SCRIPT_NAME = "default";
	
	/**
	 * @see com.mitebex.apex.dao.ScriptPackageVersionDAO#getScriptPackageVersion(long)
	 */
	@Override
	public ScriptPackageVersion getScriptPackageVersion(final long id) {
		// Loads by primary key through the inherited get, using the concrete implementation class
		// as the entity type.
		return get(ScriptPackageVersionImpl.class, id);
	}
	
	/**
	 * @see com.mitebex.apex.dao.ScriptPackageVersionDAO#getScriptPackageByDomain(String)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ScriptPackageVersion getScriptPackageByDomain(final String domainName) {
		// The domain query joins from the event domain to its version and keeps only production
		// versions; the domain name is compared exactly, not case-insensitively.
		List<ScriptPackageVersionImpl> l = (List<ScriptPackageVersionImpl>) findByNamedParam(GET_SCRIPT_PACKAGES_BY_DOMAIN, "domainName", domainName);
		 
		 // No match gives null; with several matches the first row returned wins, since the query
		 // sets no ordering.
		 if(l==null || l.isEmpty()){
			 return null;
		 } else 
	    return l.get(0);
	}

	
	/**
	 * @see com.mitebex.apex.dao.ScriptPackageVersionDAO#getDefaultScriptPackage()
	 */
	@Override
	public ScriptPackageVersion getDefaultScriptPackage(){
		// The default package is the production version of the package named exactly "default",
		// found through the same global name lookup.
		return  getScriptPackageByName(DEFAULT_SCRIPT_NAME);
	}
	
	
	/**
	 * @see com.mitebex.apex.dao.ScriptPackageVersionDAO#getScriptPackageByName(String)
	 */
	@Override
	public ScriptPackageVersion getScriptPackageByName(final String packageName) {
		// Matches the name exactly across every organization, so same-named packages in different
		// organizations can all match; only the first is returned.
		return (ScriptPackageVersion) findFirstBy(GET_SCRIPT_PACKAGE_BY_NAME, "packageName", packageName);
	}

	
	/**
	 * @see com.mitebex.apex.dao.ScriptPackageVersionDAO#getScriptPackageInOrgByName(java.lang.String, java.lang.String)
	 */
	@Override
	public ScriptPackageVersion getScriptPackageInOrgByName(String orgName,
			String packageName) {
    	// Both names are lowered on each side, so "Sales" and "sales" match; fetch size and max
    	// results of one limit the database to a single production row.
    	Query query = getSession().createQuery(GET_SCRIPT_PACKAGE_BY_NAME_IN_ORG)
    			  .setParameter("pname", packageName).setParameter("oname", orgName).setFetchSize(1).setMaxResults(1);
		return HibernateCastUtil.listFirst(query, null);
	}

	/**
	 * @see com.mitebex.apex.dao.ScriptPackageVersionDAO#isScriptPackageNameInUse(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isScriptPackageNameInUse(String orgName, String packageName) {
    	// Unlike the production lookup, this query has no status filter, so a name counts as in
    	// use if any version of it exists in the organization; the comparison is again
    	// case-insensitive.
    	Query query = getSession().createQuery(GET_ALL_SCRIPT_PACKAGE_BY_NAME_IN_ORG)
    			  .setParameter("pname", packageName).setParameter("oname", orgName);
		List<ScriptPackageVersionImpl> l =  HibernateCastUtil.list(query);

		boolean returnValue = l!=null && !l.isEmpty(); 
		
		logger.debug(String.format("isScriptPackageNameInUse [%s] [%s] returns [%b]", orgName, packageName, returnValue));

		return returnValue;
	}


	/**
	 * @see com.mitebex.apex.dao.ScriptPackageVersionDAO#getScriptPackageVersionsByName(String)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<ScriptPackageVersion> getScriptPackageVersionsByName(final String packageName) {
		// Reuses the exact-name production query but returns every matching row instead of the
		// first, one entry per matching version across organizations.
		return findByNamedParam(GET_SCRIPT_PACKAGE_BY_NAME, "packageName", packageName);
	}

	
	/**
	 * @see com.mitebex.apex.dao.ScriptPackageVersionDAO#getAllScriptPackageNames()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<String> getAllScriptPackageNames() {
		// Yields one name per production version row, so a name repeats if more than one
		// production version carries it.
		return find (GET_ALL_SCRIPT_PACKAGE_NAMES);
		
	}

	
	/**
	 * @see com.mitebex.apex.dao.ScriptPackageVersionDAO#getScriptNamesByType(java.lang.String, com.mitebex.apex.model.scripts.ScriptType)
	 */
	@Override
	public List<String> getScriptNamesByType(String packageName,
			ScriptType scriptType) {
		
		// Resolves the package through the global exact-name production lookup, so the package's
		// organization plays no part.
		ScriptPackageVersion spv=getScriptPackageByName(packageName);
		// Null here means no such package, while an empty list below means the package exists but
		// holds no script of the given type.
		if(spv==null){
			return null;
		}
		List<String> scripts= new ArrayList<String>();
		for (Script s:spv.getScriptsByType(scriptType)){
			scripts.add(s.getName());
		}
		return scripts;
	}

	
	/**
	 * @see com.mitebex.apex.dao.ScriptPackageVersionDAO#getProductionScriptPackageVersion(long)
	 */
	@Override
	public ScriptPackageVersion getProductionScriptPackageVersion(long scriptPackageId) {
		// The id bound here is the script package's id, not the version's; the query returns that
		// package's production version.
		return (ScriptPackageVersion)findFirstBy(GET_PRODUCTION_SCRIPT_PACKAGE_BY_ID, "id", scriptPackageId);
	}

	@Override
	public ScriptPackageVersion getScriptPackageVersionByNotification(long notificationId) {
		// Navigates from the notification to its event and on to that event's version, with no
		// status filter, so a non-production version can be returned.
		return (ScriptPackageVersion)findFirstBy(GET_SCRIPT_PACKAGE_VERSION_BY_NOTIFICATION, "id", notificationId);
	}

	@Override
	public void saveOrUpdate(ScriptPackageVersion scriptPackageVersion) {
		super.saveOrUpdate(scriptPackageVersion);
	}

	@Override
	public Map<String, List<String>> getCallInScriptNamesByOrgnazition(long organizationId) {
		Query query = getSession().createQuery(GET_CALLIN_SCRIPT_PACKAGE_IN_ORG);
		query.setParameter("oid", organizationId);
		// The type is bound as the enum constant's name string rather than as the enum value.
		query.setParameter("callin", ScriptPackageType.CALLIN.name());
		
		// get all script package matching the org id and callin type.
		List<ScriptPackageVersionImpl> l =  HibernateCastUtil.list(query);
		
		// A null list yields an immutable empty map, while an empty list falls through and yields
		// an empty, modifiable HashMap.
		if(l==null)
			return Collections.emptyMap();
		
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		for(ScriptPackageVersionImpl v: l){
			// get all contact scripts in the package
			List<String> snames = new ArrayList<String>();
			// Only CONTACT scripts are collected, whatever other script types the call-in package
			// holds.
			List<Script> ss = v.getScriptsByType(ScriptType.CONTACT);
			for(Script s:ss)
				snames.add(s.getName());
			
			// Keyed by package name, so if two rows share a package name the later list replaces
			// the earlier one.
			result.put(v.getScriptPackage().getName(),snames);
		}
		
		return result;
	}


	@Override
	public ScriptPackageVersion getScriptPackageVersionInTemplateOrgByName(String packageName) {
		// Fixes the organization name to "Template", matched case-insensitively like the package
		// name, and keeps production versions only.
		Query query = getSession().createQuery(GET_SCRIPT_PACKAGE_BY_NAME_IN_ORG)
  			  .setParameter("pname", packageName).setParameter("oname", "Template");
		// Unlike the in-org lookup this sets no row limit: uniqueResult returns null on no match,
		// and Hibernate throws NonUniqueResultException when more than one row matches.
		return (ScriptPackageVersion)query.uniqueResult();
	}
	
	
}
