/*
 * Reads and writes external data locks scoped to an organization through the inherited Hibernate
 * session. It also checks whether a person holds a lock's override permission, following the path
 * from person to administrative groups, to roles, to permissions. Lookups go by organization, or
 * by organization and lock name; saving and removing are handed straight to the session.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.access.OrgRoleImpl;
import com.mitebex.apex.access.PermissionImpl;
import com.mitebex.apex.dao.ExternalDataLockDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.datalock.ExternalDataLock;
import com.mitebex.apex.model.datalock.ExternalDataLockImpl;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

import org.hibernate.query.Query;

/**
 * The Hibernate implementation of the {@link ExternalDataLockDAO}
 */
public class ExternalDataLockDAOImpl extends GenericDAOImpl implements ExternalDataLockDAO
{
    private static final String QUERY_ALL_EXTERNAL_LOCKS_IN_ORG = "SELECT lock FROM " + ExternalDataLockImpl.class.getName() +
        " lock WHERE lock.organization = :organization";

    private static final String QUERY_EXTERNAL_LOCKS_IN_ORG_WITH_NAME =
        "SELECT lock FROM " + ExternalDataLockImpl.class.getName() + " lock WHERE lock.name = :name AND " +
        " lock.organization = :organization";

    /**
     * Joins the person to each of their administrative groups, each group's roles and each role's
     * permissions through elements(). The result counts matching combinations, so it can be above
     * 1 when several groups or roles grant the same permission.
     */
    private static final String COUNT_PERSON_OVERRIDES = "select count(1) " +
        "from " + PersonImpl.class.getName() + " as person," +
        "     " + DefaultAdministrativeGroupImpl.class.getName() + " ag," +
        "     " + OrgRoleImpl.class.getName() + " as role," +
        "     " + PermissionImpl.class.getName() + " as perm " +
        "where " +
        " person.targetName = :targetName and person.organization.id = :orgId and " +
        " ag in elements(person.administrativeGroups) and " +
        " role in elements(ag.roles) and " +
        " perm in elements(role.permissions) and " +
        " perm.id = :permId ";

    public List<ExternalDataLock> getAllPersistedLocksForOrg(Organization organization)
    {
        Query q = getSession().createQuery(QUERY_ALL_EXTERNAL_LOCKS_IN_ORG)
                              .setParameter("organization", organization);

        return HibernateCastUtil.list(q);
    }

    public ExternalDataLock getPersistedLockByName(Organization organization, String name)
    {
        Query q = getSession().createQuery(QUERY_EXTERNAL_LOCKS_IN_ORG_WITH_NAME);

        q.setParameter("name", name);
        q.setParameter("organization", organization);

        // uniqueResult returns null when no lock in the organization has the name, and throws when
        // more than one does.
        return (ExternalDataLock)q.uniqueResult();
    }

    /**
     * Finds the person by target name and organization id rather than by entity identity. Returns
     * true when any group-and-role path grants the permission id held in the lock's override
     * permission.
     */
    public boolean isPersonHasOverride(ExternalDataLock lock, Person person)
    {
        Query q = getSession().createQuery(COUNT_PERSON_OVERRIDES);
        q.setParameter("targetName", person.getTargetName());
        q.setParameter("orgId", person.getOrganization().getId());
        q.setParameter("permId", lock.getOverridePermission());

        Number size  = (Number)q.uniqueResult();
        return (size.intValue() > 0);
    }

    public void removeLock(ExternalDataLock lock)
    {
        getSession().delete(lock);
    }

    public void saveOrUpdateLock(ExternalDataLock lock)
    {
        getSession().saveOrUpdate(lock);
    }
}
