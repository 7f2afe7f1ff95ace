/*
 * Reads and writes administrative groups, their permissions and permission grants through Spring's
 * HibernateTemplate and the current Hibernate session, using the HQL strings held in the class
 * constants. Most lookups return null when nothing matches, and most writes reject a null argument
 * with a project exception whose message comes from the LogProxy. Two lookups turn off a named
 * session filter around a name query so that a web service group can be found, then turn the
 * filter back on. Group writes come in several forms: saveOrUpdate, attach (saveOrUpdate that
 * falls back to merge), merge, and persist (flush and clear of the whole session).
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
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AdministrativeGroupDAOImpl extends HibernateDaoSupport implements AdministrativeGroupDAO {

	/**
	 * The group names for these two constants are matched without regard to case, because
	 * getAdminGroupByNameAndOrg upper-cases both sides.
	 */
	private final String WEB_SERVICE_USER_ROLE = "Web Service User";
	private final String SERVICE_PROVIDER_WEB_SERVICE_USER_ROLE = "Service Provider WS User";

	/**
	 * Query strings - they are a "handwritten" artifact that 
	 * will need to be kept in sync with @Entity mapping names in the java
	 * model class names.
	 */
	private static final String QUERY_ALL_ADMIN_GROUP_PERMS = "from com.mitebex.apex.access.AdministrativeGroupPermission";
	private static final String QUERY_ALL_ADMIN_GROUPS = "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl";
	private static final String QUERY_ADMIN_GROUP_PERM_BY_NAME = "from com.mitebex.apex.access.AdministrativeGroupPermission perm where perm.name = ?";
	/**
	 * Compares names after UPPER on both sides, so "web service user" and "Web Service User" match
	 * the same row.
	 */
	private static final String QUERY_ADMIN_GROUP_BY_NAME_AND_ORG = "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where UPPER(ag.name) = UPPER(?) and ag.organization = ?";
	/**
	 * Matches every group whose roles collection contains the role bound to the single positional
	 * parameter.
	 */
	private static final String QUERY_ADMIN_GROUP_BY_ORG_ROLE = "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ? in elements(ag.roles)";
	/**
	 * Unlike QUERY_ADMIN_GROUP_BY_NAME_AND_ORG, the name comparison here is exact and
	 * case-sensitive, and the organization is matched by its id rather than by the entity.
	 */
	private static final String QUERY_FIND_BY_EXTERNAL_KEY = " select ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl as ag " 
			+ " , com.mitebex.apex.model.location.Organization as org where " 
			+ "ag.organization = org "
			+ " and org.id = ? and ag.name = ?";
	/**
	 * Counts one row per (role, permission) pair in the group that carries the permission name, so
	 * a group with two roles that both grant the permission gives 2.
	 */
	private static final String QUERY_ADMIN_GROUP_HAS_PERMISSION = "select count(ag.id) " + 
			"from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag, " + 
			"     com.mitebex.apex.access.OrgRoleImpl as role, " + 
			"     com.mitebex.apex.access.PermissionImpl as perm " + 
			"where  ag.id = :id " + 
			"and  role in elements(ag.roles) " + 
			"and  perm in elements(role.permissions) " + 
			"and  perm.name = :permission ";
	private static final String QUERY_ROLES_BY_ID = "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl r where r.id in (:ids)";

	/**
	 * Only used to build the messages passed to the argument and persistence exceptions thrown
	 * below.
	 */
	LogProxy logProxy = new LogProxy(this.getClass());

    /**
	 * Returns an the administrative group with matching id.
	 * 
	 * @param id of the administrative group.
	 * @return the administrative group if found, null otherwise.
	 */
	@Override
	public AdministrativeGroup getAdministrativeGroup(long id) {
		// HibernateTemplate.get returns null when no row has this id rather than throwing.
		return (AdministrativeGroup) getHibernateTemplate().get(DefaultAdministrativeGroupImpl.class, id);
	}

	/**
	 * Returns an AdministrativeGroup based on it's name (externalKey) and its
	 * Organizationid.
	 * 
	 * @param orgId
	 *            id of the organization to which group belongs.
	 * @param name
	 *            of the administrative group.
	 * @return the administrative group if found, null otherwise.
	 */
	@Override
	public AdministrativeGroup getAdministrativeGroupByOrgName(long orgId, String name) {
		// The org id is boxed as a Long to match the org.id positional parameter; if several
		// groups match, only the first is returned.
		List<AdministrativeGroup> l = getHibernateTemplate().find(QUERY_FIND_BY_EXTERNAL_KEY, new Object[] { new Long(orgId),
				name });
		if (l.isEmpty())
			return null;
		else
			return (AdministrativeGroup) l.get(0);
	}

	@Override
	public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(OrgRole orgRole) {
		if (orgRole == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ROLE));
		}
		Collection<AdministrativeGroup> results = getHibernateTemplate().find(QUERY_ADMIN_GROUP_BY_ORG_ROLE, orgRole);

		if (results.isEmpty()) {
			// Callers get null, not an empty collection, when no group holds the role.
			return null;
		} else {
			return results;
		}
	}

	/**
	 * Store the administrative group. This should be used with groups that are
	 * read in, not attached groups.
	 * 
	 * @param adminGroup
	 */
	@Override
	public void saveOrUpdate(AdministrativeGroup adminGroup) {
		if (adminGroup == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_TEAM));
		}
		getHibernateTemplate().saveOrUpdate(adminGroup);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public AdministrativeGroup attachAdministrativeGroup(AdministrativeGroup role) {
		if (role == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_TEAM));
		}
		try {
			// If saveOrUpdate fails with a DataAccessException, the merge below is returned
			// instead, and that instance can differ from the argument, so callers must use the
			// return value.
			getHibernateTemplate().saveOrUpdate(role);
			return role;
		} catch (DataAccessException dae) {
			return (AdministrativeGroup) getHibernateTemplate().merge(role);
		}
	}

	/** 
	 * {@inheritDoc}
	 * 
	 * Persist any pending changes made to this role.
	 */
	@Override
	public void persistAdministrativeGroup(AdministrativeGroup role) {
		if (role == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_TEAM));
		}
		HibernateTemplate hibernateTemplate = getHibernateTemplate();
		// Flushes every pending change in the session, not just this group's, then clear detaches
		// all loaded entities; the argument itself is only checked for null.
		hibernateTemplate.flush();
		hibernateTemplate.clear();
	}

	@Override
	public AdministrativeGroup mergeAdministrativeGroup(AdministrativeGroup role) {
		if (role == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_TEAM));
		}
		return (AdministrativeGroup) getHibernateTemplate().merge(role);
	}

	/**
	 * Remove the administrative group.
	 * 
	 * @param adminGroup
	 */
	@Override
	public void deleteAdministrativeGroup(AdministrativeGroup adminGroup) {
		if (adminGroup == null) {
			throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_REMOVE_TEAM));
		}
		getHibernateTemplate().delete(adminGroup);
	}

	/**
	 * Remove the administrative group.
	 * 
	 * @param adminGroupID
	 */
	@Override
	public void deleteAdministrativeGroup(long adminGroupID) {
		// A missing id makes get return null, so this throws TelviRoCouldNotRemoveException
		// rather than doing nothing.
		deleteAdministrativeGroup(this.getAdministrativeGroup(adminGroupID));
	}

	/**
	 * Returns a Collection of AdministrativeGroupPermission objects from the data store,
	 * or an empty Collection if nothing is found.
	 * 
	 * @return list of all AdminGroupPermission objects
	 */
	@Override
	public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions() {
		return getHibernateTemplate().find(QUERY_ALL_ADMIN_GROUP_PERMS);
	}

	@Override
	public AdministrativeGroupPermission getAdminGroupPermissionByName(String permName) {
		if (StringUtility.isEmptyString(permName)) {
			throw new TelviRoInvalidArgumentException(getLogProxy()
					.logString(LogMessages.INVALID_NAME));
		}
		// Unlike the other lookups, this one goes through the session factory's current session
		// rather than getSession().
		Query query = getHibernateTemplate().getSessionFactory().getCurrentSession().createQuery(
				QUERY_ADMIN_GROUP_PERM_BY_NAME);
		query.setParameter(0, permName);
		// Returns null when nothing matches; Hibernate's uniqueResult throws if more than one
		// permission has this name.
		return (AdministrativeGroupPermission) query.uniqueResult();
	}
	
	@Override
	public AdministrativeGroup getAdminGroupByNameAndOrg(String permName, Organization org) {
		if (StringUtility.isEmptyString(permName)) {
			throw new TelviRoInvalidArgumentException("Can't query a NULL name");
		}
		// The permName parameter holds the group name matched case-insensitively here, and org
		// must be an Organization entity, as it is bound straight to ag.organization.
		Query query = this.getSession().createQuery(QUERY_ADMIN_GROUP_BY_NAME_AND_ORG);
		query.setParameter(0, permName);
		query.setParameter(1, org);
		return (AdministrativeGroup) query.uniqueResult();
	}

	@Override
	public AdministrativeGroup getWebServiceUserAdminGroup(Organization org) {
		// The named filter is turned off only for the name query so that this group can be
		// returned, and is turned on again before the result is returned.
		this.getSession().disableFilter("ExcludeWebServiceRole");
		AdministrativeGroup adminGroup = this.getAdminGroupByNameAndOrg(WEB_SERVICE_USER_ROLE, org);
		this.getSession().enableFilter("ExcludeWebServiceRole");
		
		return adminGroup;
	}
	
	@Override
	public AdministrativeGroup getServiceProviderWebServiceUserAdminGroup(Organization org) {
		// Same disable, query, enable order as getWebServiceUserAdminGroup, but with the service
		// provider filter and group name.
		this.getSession().disableFilter("ExcludeServiceProviderWebServiceRole");
		AdministrativeGroup adminGroup = this.getAdminGroupByNameAndOrg(SERVICE_PROVIDER_WEB_SERVICE_USER_ROLE, org);
		this.getSession().enableFilter("ExcludeServiceProviderWebServiceRole");
		
		return adminGroup;
	}

	@Override
	public AdministrativeGroupPermission getAdminGroupPermissionById(long permId) {
		// Returns null when no permission has this id.
		return (AdministrativeGroupPermission) getHibernateTemplate().get(AdministrativeGroupPermission.class,
				permId);
	}

	@Override
	public void saveOrUpdatePermissionGrants(AdministrativeGroup sourceAdminGroup) {
	}

	public void deleteAdminGroupPermissionGrant(AdministrativeGroupPermissionGrant permissionGrant) {
		// A null grant is refused with the same remove exception type in both grant methods,
		// including the save below.
		if (permissionGrant == null) {
			throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_TEAM_PERMISSION));
		}
		getHibernateTemplate().delete(permissionGrant);
	}

	public void saveOrUpdate(AdministrativeGroupPermissionGrant permissionGrant) {
		if (permissionGrant == null) {
			throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_TEAM_PERMISSION));
		}
		getHibernateTemplate().saveOrUpdate(permissionGrant);
	}
	
	private LogProxy getLogProxy() {
		return logProxy;
	}

	@Override
	public boolean adminGroupContainsPermission(AdministrativeGroup adminGroup, String permission) {
		// Uses named parameters; the id comes from adminGroup, so the group is dereferenced before
		// the query runs.
		Query q = this.getSession().createQuery(QUERY_ADMIN_GROUP_HAS_PERMISSION);
		q.setParameter("id", adminGroup.getId());
		q.setParameter("permission", permission);
		q.setMaxResults(1);
		// A count query always yields one Long row, so the result is true whenever the count is at
		// least 1.
		return (Long)q.uniqueResult() > 0;
	}

	@Override
	public void disassembleMergedAccounts(long userId) {
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<AdministrativeGroup> getRolesByIds(Collection<Long> roleIds) {
		// setParameterList expands the ids into the IN clause; the result is a list of groups
		// whose id is in the collection.
		return this.getSession().createQuery(QUERY_ROLES_BY_ID).setParameterList("ids", roleIds).list();
	}
}
