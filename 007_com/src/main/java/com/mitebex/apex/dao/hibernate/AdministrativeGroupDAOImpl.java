/*
 * Data access for administrative groups, their permissions and permission grants, built on
 * Spring's HibernateDaoSupport. Lookups go through getHibernateTemplate() get and find, through
 * getSession(), or once through SessionFactory.getCurrentSession(), using query text held in
 * constants that decode builds when the class initializes. Save, merge and delete methods reject a
 * null argument with a module exception, whose message comes from the shared LogProxy.
 * getWebServiceUserAdminGroup reuses getAdminGroupByNameAndOrg between switching a session filter
 * off and on again.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.AdministrativeGroupPermission;
import com.mitebex.apex.access.AdministrativeGroupPermissionGrant;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * The Hibernate implementation of <code>AdministrativeGroupDAO</code>.
 */
public class AdministrativeGroupDAOImpl extends HibernateDaoSupport implements AdministrativeGroupDAO {
	
	/**
	 * Each query constant is produced by the static decode call during class initialization, and
	 * the resulting text goes unchanged to find or createQuery.
	 */
	private static final String QUERY_ALL_ADMIN_GROUP_PERMS = decode("");
	private static final String QUERY_ALL_ADMIN_GROUPS = decode("");
	private static final String QUERY_ADMIN_GROUP_PERM_BY_NAME = decode("");
	private static final String QUERY_ADMIN_GROUP_BY_NAME_AND_ORG = decode("");
	private static final String QUERY_ADMIN_GROUP_BY_ORG_ROLE = decode("");
	
	
	/**
	 * Used by getAdministrativeGroupByOrgName with two positional values, the organization id
	 * first and the group name second.
	 */
	private static final String QUERY_FIND_BY_EXTERNAL_KEY = decode("");

	private static final String QUERY_ADMIN_GROUP_HAS_PERMISSION = decode("");

	/**
	 * Unlike the query constants, this is an instance field; it supplies the group name that
	 * getWebServiceUserAdminGroup looks up.
	 */
	private String WEB_SERVICE_USER_ROLE = decode("");

	/**
	 * Its logString result becomes the message of every exception thrown by the argument checks
	 * below.
	 */
	LogProxy logProxy = new LogProxy(this.getClass());
	
	public AdministrativeGroupDAOImpl() {
		super();
		
	}
	
	@Override
	public AdministrativeGroup getAdministrativeGroup(long id) {
		// HibernateTemplate.get returns null when no row has this id, so callers such as
		// deleteAdministrativeGroup(long) can receive null.
		return (AdministrativeGroup)getHibernateTemplate().get(DefaultAdministrativeGroupImpl.class,id);
	}
	
	@Override
	public AdministrativeGroup getAdministrativeGroupByOrgName(long orgId, String name) {
		// The order of the array must match the query's placeholders. Only the first match is
		// returned, and null when the list is empty.
		List<AdministrativeGroup> results = (List) getHibernateTemplate().find(QUERY_FIND_BY_EXTERNAL_KEY,
				new Object[] {new Long(orgId), name });
		if( results.isEmpty()) return null;
		else return results.get(0);
	}

	@SuppressWarnings("unchecked")
	public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(OrgRole role) {
		if(null == role) throw new TelviRoInvalidArgumentException(this.getLogProxy().logString(LogMessages.INVALID_ROLE));
		
		Collection<AdministrativeGroup> results = (List) getHibernateTemplate().find(QUERY_ADMIN_GROUP_BY_ORG_ROLE, role);
		// An empty result becomes null rather than an empty collection, so callers must
		// null-check.
		if(results.isEmpty()) return null;
		else return results;
	}

	
	@Override
	public void saveOrUpdate(AdministrativeGroup administrativeGroup) {
		if(null == administrativeGroup) throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().logString(LogMessages.INVALID_TEAM)); 
		
		getHibernateTemplate().saveOrUpdate(administrativeGroup);
	}
	
	/**
	 * Saves or updates the group; if that fails with a DataAccessException,
	 * the group is merged instead.
	 */
	public AdministrativeGroup attachAdministrativeGroup(AdministrativeGroup administrativeGroup) {
		if(null == administrativeGroup) throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().logString(LogMessages.INVALID_TEAM)); 
		AdministrativeGroup attachAdmin;
		// If saveOrUpdate throws a DataAccessException, the group is merged instead and the
		// managed copy that merge returns is handed back, so callers must use the returned object
		// rather than their argument.
		try{
			getHibernateTemplate().saveOrUpdate(administrativeGroup);
			attachAdmin = administrativeGroup;
		} 
		catch(DataAccessException datAccExcp){
			attachAdmin = getHibernateTemplate().merge(administrativeGroup);
		}
		return attachAdmin;
	}

	/**
	 * Flushes and clears the current Hibernate session.
	 */
	public void persistAdministrativeGroup(AdministrativeGroup administrativeGroup) {
		if(null == administrativeGroup) throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().logString(LogMessages.INVALID_TEAM)); 
		
		// Flush must come before clear; clearing first would discard pending changes, and
		// afterwards every entity loaded in this session is detached.
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	public AdministrativeGroup mergeAdministrativeGroup(AdministrativeGroup administrativeGroup) {
		if(null == administrativeGroup) throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().logString(LogMessages.INVALID_TEAM)); 

		// merge returns the persistent instance, and the passed object stays detached.
		return getHibernateTemplate().merge(administrativeGroup);
	}
	
	@Override
	public void deleteAdministrativeGroup(AdministrativeGroup administrativeGroup) {
		if(null == administrativeGroup) throw new TelviRoCouldNotRemoveException(this.getLogProxy().logString(LogMessages.INVALID_REMOVE_TEAM)); 

		getHibernateTemplate().delete(administrativeGroup);
	}

	@Override
	public void deleteAdministrativeGroup(long id) {
		// With an unknown id, getAdministrativeGroup returns null and the overload above throws
		// TelviRoCouldNotRemoveException.
		this.deleteAdministrativeGroup(this.getAdministrativeGroup(id));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions() {
		// The query takes no parameters, and the raw list is returned without filtering.
		return (List) getHibernateTemplate().find(QUERY_ALL_ADMIN_GROUP_PERMS);
	}

	private static final String QUERY_ROLES_BY_ID = "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl r where r.id in (:ids)";

	@Override
	@SuppressWarnings("unchecked")
	public List<AdministrativeGroup> getRolesByIds(Collection<Long> roleIds) {
		// Binds roleIds to the named list parameter, so the query returns each group whose id is
		// in the collection.
		return this.getSession().createQuery(QUERY_ROLES_BY_ID).setParameterList("ids", roleIds).list();
	}

	@Override
	public void saveOrUpdatePermissionGrants(AdministrativeGroup admin) {
		//This is a no-op
	}

	public void saveOrUpdate(AdministrativeGroupPermissionGrant adminGrant) {
		if(null == adminGrant) throw new TelviRoCouldNotRemoveException(this.getLogProxy().logString(LogMessages.INVALID_TEAM_PERMISSION)); 
		
		getHibernateTemplate().saveOrUpdate(adminGrant);
	}
	
	public void deleteAdminGroupPermissionGrant(AdministrativeGroupPermissionGrant adminGrant) {
		if(null == adminGrant) throw new TelviRoCouldNotRemoveException(this.getLogProxy().logString(LogMessages.INVALID_TEAM_PERMISSION)); 

		getHibernateTemplate().delete(adminGrant);
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}

	public AdministrativeGroupPermission getAdminGroupPermissionByName(
			String permName) {
		// Names that StringUtility reports as empty are rejected before any session is touched.
		if(StringUtility.isEmptyString(permName)) throw new TelviRoInvalidArgumentException(this.getLogProxy().logString(LogMessages.INVALID_NAME));
		
		SessionFactory factory = this.getHibernateTemplate().getSessionFactory();
		// Uses the session bound to the current context, whereas the other session queries here
		// use getSession().
		Session currentSession = factory.getCurrentSession();
		Query qry = currentSession.createQuery(QUERY_ADMIN_GROUP_PERM_BY_NAME);
		qry.setParameter(0, permName);

		// uniqueResult returns null when nothing matches and throws if more than one row matches.
		return (AdministrativeGroupPermission)qry.uniqueResult();
	}
	
	public AdministrativeGroup getAdminGroupByNameAndOrg(String name, Organization organization) {
		if(StringUtility.isEmptyString(name)) throw new TelviRoInvalidArgumentException(decode(""));
		
		Session session = this.getSession();
		Query qry = session.createQuery(QUERY_ADMIN_GROUP_BY_NAME_AND_ORG);
		// Positional index 0 takes the name and index 1 the organization entity.
		qry.setParameter(0, name);
		qry.setParameter(1, organization);
		AdministrativeGroup theGroup = (AdministrativeGroup)qry.uniqueResult();
				
		return theGroup;
	}
	
	public AdministrativeGroup getWebServiceUserAdminGroup(Organization organization){
		// The named filter is off only for this lookup, so the query can see rows that the filter
		// would otherwise hide, and it is enabled again before returning.
		this.getSession().disableFilter(decode(""));
		AdministrativeGroup adminGroup = this.getAdminGroupByNameAndOrg(WEB_SERVICE_USER_ROLE, organization);
		this.getSession().enableFilter(decode(""));
		return adminGroup;
	}

	public AdministrativeGroupPermission getAdminGroupPermissionById(long id) {
		// Returns null for an id with no row.
		return this.getHibernateTemplate().get(AdministrativeGroupPermission.class, id);
	}

	public boolean adminGroupContainsPermission(AdministrativeGroup admin,
			String permName) {
		Session session = this.getSession();
		Query qry = session.createQuery(QUERY_ADMIN_GROUP_HAS_PERMISSION);
		qry.setParameter(decode(""), admin.getId());
		qry.setParameter(decode(""), permName);
		// At most one row is requested, and the single value it holds is read as a Long.
		qry.setMaxResults(1);

		Long resultCount = (Long)qry.uniqueResult();
		
        // The Long is unboxed here; a value of 0 gives false and a value of 3 gives true.
        if(resultCount > 0L)
            return true;
        else
            return false;
	}
	
	public void disassembleMergedAccounts(long parentUserId){
		//This is a no-op
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with a mask chosen by its position, and the resulting string is
		// interned.
		char[] chars = encoded.toCharArray();
		// A one-character input is XORed twice, here with 0x3b and in the loop with 85, so its net
		// mask is 59 ^ 85 = 110.
		if (chars.length == 1) {
			chars[0] ^= 0x3b;
		}
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles with period five through 85, 25, 109, 32 and 59; for example, index
			// 7 gives 7 % 5 = 2 and mask 109.
			switch (i % 5) {
				case 0:
					mask = 85;
					break;
				case 1:
					mask = 25;
					break;
				case 2:
					mask = 109;
					break;
				case 3:
					mask = 32;
					break;
				default:
					mask = 59;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// intern returns the canonical pooled instance, so equal results share a single String
		// object.
		return new String(chars).intern();
	}
}
