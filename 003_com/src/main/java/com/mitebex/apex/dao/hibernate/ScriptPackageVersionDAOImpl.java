/*
 * Data access for script package versions, built on Spring's HibernateDaoSupport. Query strings
 * and parameter names are class-level constants restored by decode when the class loads, and
 * several queries splice in the PRODUCTION status name. Some methods bind one positional value
 * through HibernateTemplate.find. Others open a Query on the current session and bind named
 * parameters whose names come from the constants. Most single-result lookups take the first row
 * and return null when nothing matches.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ScriptPackageVersionDAO;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ScriptPackageVersionDAOImpl extends HibernateDaoSupport implements ScriptPackageVersionDAO {

	/**
	 * Used only by isScriptPackageNameInUse.
	 */
	private static Logger logger = Logger.getLogger(ScriptPackageVersionDAOImpl.class);

	/**
	 * Names of named query parameters, which must match the placeholders in the query text they
	 * are bound to.
	 */
	private static final String ORG_PARAM = decode("");

	private static final String NAME_PARAM = decode("");

	private static final String IN_USE_LOG_FORMAT = decode("");

	private static final String CALLIN_ORG_PARAM = decode("");

	private static final String CALLIN_TYPE_PARAM = decode("");

	private static final String TEMPLATE_ORG_ID = decode("");

	/**
	 * The status enum's toString output becomes part of the query text at class load, so changing
	 * that output changes what these queries match.
	 */
	private static final String GET_SCRIPT_PACKAGES_BY_DOMAIN = decode("") + ScriptPackageVersionStatus.PRODUCTION.toString()
			+ decode("") + decode("");

	private static final String GET_SCRIPT_PACKAGE_BY_NAME = decode("") + ScriptPackageVersionStatus.PRODUCTION.toString()
			+ decode("") + decode("");
	
	private static final String GET_SCRIPT_PACKAGE_BY_NAME_IN_ORG = decode("") + ScriptPackageVersionStatus.PRODUCTION.toString()
			+ decode("") + decode("");
	
	/**
	 * Unlike the query above, this one is built without the production status text.
	 */
	private static final String GET_ALL_SCRIPT_PACKAGE_BY_NAME_IN_ORG = decode("");

	private static final String DEFAULT_SCRIPT_NAME = decode("");

	private static final String GET_ALL_SCRIPT_PACKAGE_NAMES = decode("") + ScriptPackageVersionStatus.PRODUCTION.toString()
			+ decode("");

	private static final String GET_PRODUCTION_SCRIPT_PACKAGE_BY_ID = decode("") + ScriptPackageVersionStatus.PRODUCTION.toString()
			+ decode("") + decode("");

	private static final String GET_SCRIPT_PACKAGE_VERSION_BY_NOTIFICATION = decode("");
	
	private static final String GET_CALLIN_SCRIPT_PACKAGE_IN_ORG = decode("") + ScriptPackageVersionStatus.PRODUCTION.toString()
			+ decode("") + decode("");

    /**
     * {@inheritDoc}
     */
	@Override
	public ScriptPackageVersion getScriptPackageVersion(long scriptPackageId) {
		// Looks up the concrete ScriptPackageVersionImpl entity; Hibernate's get returns null when
		// no row has that id.
		return (ScriptPackageVersion) getHibernateTemplate().get(ScriptPackageVersionImpl.class, scriptPackageId);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public ScriptPackageVersion getScriptPackageByDomain(String domain) {
		// The single argument fills the query's one positional placeholder; if several rows match,
		// whichever comes first in the query's order is returned.
		List<ScriptPackageVersion> result = getHibernateTemplate().find(GET_SCRIPT_PACKAGES_BY_DOMAIN, domain);
		if (result == null || result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public ScriptPackageVersion getDefaultScriptPackage() {
		// Goes through the same name query, so the same production filtering applies.
		return getScriptPackageByName(DEFAULT_SCRIPT_NAME);
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public ScriptPackageVersion getScriptPackageByName(String name) {
		List<ScriptPackageVersion> result = getHibernateTemplate().find(GET_SCRIPT_PACKAGE_BY_NAME, name);
		if (result == null || result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	@SuppressWarnings("unchecked")
	public ScriptPackageVersion getScriptPackageInOrgByName(String orgId, String name) {
		// Both named parameters must be bound before list() runs; an unbound parameter makes
		// Hibernate fail the query.
		Query q = this.getSession().createQuery(GET_SCRIPT_PACKAGE_BY_NAME_IN_ORG)
				.setString(NAME_PARAM, name)
				.setString(ORG_PARAM, orgId);
		List<ScriptPackageVersion> result = (List<ScriptPackageVersion>) q.list();
		if (result == null || result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	@SuppressWarnings("unchecked")
	public boolean isScriptPackageNameInUse(String orgId, String name) {
		Query q = this.getSession().createQuery(GET_ALL_SCRIPT_PACKAGE_BY_NAME_IN_ORG)
				.setString(NAME_PARAM, name)
				.setString(ORG_PARAM, orgId);
		List<ScriptPackageVersion> result = (List<ScriptPackageVersion>) q.list();
		// Any matching row, of any status the query admits, counts as in use.
		boolean isInuse = !(result == null || result.isEmpty());
		// The format constant receives org id, name and the boolean, in that order.
		logger.debug(String.format(IN_USE_LOG_FORMAT, orgId, name, isInuse));
		return isInuse;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public List<ScriptPackageVersion> getScriptPackageVersionsByName(String name) {
		// Same query as getScriptPackageByName, but every matching row is returned instead of the
		// first.
		return getHibernateTemplate().find(GET_SCRIPT_PACKAGE_BY_NAME, name);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public List<String> getAllScriptPackageNames() {
		return getHibernateTemplate().find(GET_ALL_SCRIPT_PACKAGE_NAMES);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public List<String> getScriptNamesByType(String name, ScriptType type) {
		// Returns null when the package is not found, but an empty list when it exists with no
		// scripts of the given type.
		ScriptPackageVersion scriptPackageVersion = getScriptPackageByName(name);

		if (scriptPackageVersion == null) {
			return null;
		}

		List<String> scriptNames = new ArrayList<String>();
		for (Script script : scriptPackageVersion.getScriptsByType(type)) {
			scriptNames.add(script.getName());
		}

		return scriptNames;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	@SuppressWarnings("unchecked")
	public ScriptPackageVersion getProductionScriptPackageVersion(long scriptPackageId) {
		// The id is boxed to a Long and bound positionally.
		List<ScriptPackageVersion> result = getHibernateTemplate().find(GET_PRODUCTION_SCRIPT_PACKAGE_BY_ID, scriptPackageId);
		if (result == null || result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	@SuppressWarnings("unchecked")
	public ScriptPackageVersion getScriptPackageVersionByNotification(long notificationId) {
		List<ScriptPackageVersion> result = getHibernateTemplate().find(GET_SCRIPT_PACKAGE_VERSION_BY_NOTIFICATION, notificationId);
		if (result == null || result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void saveOrUpdate(ScriptPackageVersion scriptPackageVersion) {
		// Hibernate inserts a transient instance and updates a detached or persistent one.
		getHibernateTemplate().saveOrUpdate(scriptPackageVersion);
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, List<String>> getCallInScriptNamesByOrgnazition(long orgId) {
		// The type is bound as the enum's name(), not its toString(), unlike the status spliced
		// into the query text.
		Query q = this.getSession().createQuery(GET_CALLIN_SCRIPT_PACKAGE_IN_ORG)
				.setLong(CALLIN_ORG_PARAM, orgId)
				.setString(CALLIN_TYPE_PARAM, ScriptPackageType.CALLIN.name());
		List<ScriptPackageVersionImpl> result = (List<ScriptPackageVersionImpl>) q.list();
		
		// A null result yields an immutable empty map; an empty list falls through and yields a
		// new, empty HashMap.
		if (result == null) {
			return Collections.emptyMap();
		}
		 
		Map<String, List<String>> scriptNamesMap = new HashMap<String, List<String>>();
		for  (ScriptPackageVersionImpl scriptPackageVersionImpl: result) {
			List<String> scriptNames = new ArrayList<String>();
			for (Script script : scriptPackageVersionImpl.getScriptsByType(ScriptType.CONTACT)) {
				scriptNames.add(script.getName());
			}
			// Keyed by the owning package's name. If two returned versions share a package name,
			// the later one replaces the earlier entry's list.
			scriptNamesMap.put(scriptPackageVersionImpl.getScriptPackage().getName(), scriptNames);
		}
		
        return scriptNamesMap;
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public ScriptPackageVersion getScriptPackageVersionInTemplateOrgByName(String name) {
		// Reuses the in-org name query with the fixed template org id.
		Query q = this.getSession().createQuery(GET_SCRIPT_PACKAGE_BY_NAME_IN_ORG)
				.setString(NAME_PARAM, name)
				.setString(ORG_PARAM, TEMPLATE_ORG_ID);
		// uniqueResult returns null for no rows but throws if more than one row matches, unlike
		// getScriptPackageInOrgByName, which takes the first.
		return (ScriptPackageVersion) q.uniqueResult();
	}

	/**
	 * Restores a string constant that is stored XOR-encoded.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with a key picked by its index modulo 5. For example, index 7
		// gives 7 % 5 = 2 and so key 58. Since XOR undoes itself, the stored form is the plain
		// text XORed with the same keys.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x24;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 105;
				break;
			case 1:
				key = 109;
				break;
			case 2:
				key = 58;
				break;
			case 3:
				key = 60;
				break;
			default:
				key = 36;
				break;
			}
			chars[i] ^= key;
		}
		// intern returns the JVM's canonical instance of the text.
		return new String(chars).intern();
	}
}
