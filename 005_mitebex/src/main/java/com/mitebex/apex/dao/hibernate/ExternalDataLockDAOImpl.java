/*
 * Stores and queries external data locks and decides whether a person holds a lock's override
 * permission. Lock lookups are scoped to an Organization that is bound as an entity parameter.
 * Saves and deletes are passed to Spring's Hibernate template. The override check follows person
 * to administrative groups, groups to roles, and roles to permissions in a single HQL query keyed
 * by target name and permission id.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ExternalDataLockDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.datalock.ExternalDataLock;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ExternalDataLockDAOImpl extends HibernateDaoSupport implements ExternalDataLockDAO {

	private static final String QUERY_ALL_EXTERNAL_LOCKS_IN_ORG = "SELECT lock FROM com.mitebex.apex.model.datalock.ExternalDataLockImpl lock WHERE lock.organization = :organization";
	private static final String QUERY_EXTERNAL_LOCKS_IN_ORG_WITH_NAME =
		"SELECT lock FROM com.mitebex.apex.model.datalock.ExternalDataLockImpl lock WHERE lock.name = :name AND " +
        " lock.organization = :organization";

	/**
	 * Selects the constant 1 once per matching group and role path, so a person who holds the
	 * permission through two roles yields two rows; callers test only for any row.
	 */
	private static final String QUERY_PERSON_HAS_OVERRIDE = 
		"select 1 from com.mitebex.apex.model.PersonImpl as person, "+
		"     com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag, "+
		"     com.mitebex.apex.access.OrgRoleImpl as role, "+
		"     com.mitebex.apex.access.PermissionImpl as perm " +
		"where "+
		" person.targetName = :targetName and " +
		" ag in elements(person.administrativeGroups) and " +
		" role in elements(ag.roles) and " +
		" perm in elements(role.permissions) and " +
		" perm.id = :permId ";

	public List<ExternalDataLock> getAllPersistedLocksForOrg(Organization organization) {
        Query q = getSession().createQuery(QUERY_ALL_EXTERNAL_LOCKS_IN_ORG);
        q.setParameter("organization", organization);
        return q.list();
	}

	/**
	 * Returns null when the organization has no lock with that name; two locks with the same name
	 * in one organization make uniqueResult throw.
	 */
	public ExternalDataLock getPersistedLockByName(Organization organization,
			String name) {
		Query q = getSession().createQuery(QUERY_EXTERNAL_LOCKS_IN_ORG_WITH_NAME);
		q.setParameter("name", name);
		q.setParameter("organization", organization);
		
		return (ExternalDataLock) q.uniqueResult();
	}


	/**
	 * returns true if a person has the override permission for a lock
	 * 
	 * @param lock the lock in question
	 * @param person the person to be considered
	 * @return true if the person has permission to override
	 */
	public boolean isPersonHasOverride(ExternalDataLock lock, Person person) {
		        Query q = getSession().createQuery(QUERY_PERSON_HAS_OVERRIDE);
		        q.setParameter("targetName", person.getTargetName());
		        // The lock's override permission value is bound against perm.id, so it must match
		        // the type of the permission id.
		        q.setParameter("permId", lock.getOverridePermission());
		        // Loads every matching row only to test for non-emptiness.
		        if (q.list().size() > 0) {
		        	return true;
		        }

		return false;
	}
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ExternalDataLockDAO#removeLock(com.mitebex.apex.model.datalock.ExternalDataLock)
	 */
	public void removeLock(ExternalDataLock lock) {
		getHibernateTemplate().delete(lock);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.ExternalDataLockDAO#saveOrUpdateLock(com.mitebex.apex.model.datalock.ExternalDataLock)
	 */
	public void saveOrUpdateLock(ExternalDataLock lock) {
			getHibernateTemplate().saveOrUpdate(lock);	

	}

}
