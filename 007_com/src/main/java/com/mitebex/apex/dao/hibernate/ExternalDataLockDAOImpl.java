/*
 * Hibernate data access for external data locks: it reads all locks of an organization, or one
 * lock by organization and identifier, checks whether a person holds a lock's override permission,
 * and saves or deletes locks. Query text and parameter names are static finals and entries of S,
 * set by a static initializer, and each read method builds a query on the DAO session and binds
 * its parameters by name.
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

    /**
     * Assigned once in the static block at the bottom of the class, as these finals have no
     * initializer.
     */
    private static final String QUERY_ALL_EXTERNAL_LOCKS_IN_ORG;

    private static final String QUERY_EXTERNAL_LOCKS_IN_ORG_WITH_NAME;

    private static final String QUERY_PERSON_HAS_OVERRIDE;


    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ExternalDataLockDAO#getAllPersistedLocksForOrg(com.mitebex.apex.model.location.Organization)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<ExternalDataLock> getAllPersistedLocksForOrg(Organization org) {

        Query query = this.getSession().createQuery(QUERY_ALL_EXTERNAL_LOCKS_IN_ORG);
        // The organization is bound under S[0], the same name getPersistedLockByName uses for its
        // organization parameter.
        query.setParameter(S[0], org);

        return query.list();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ExternalDataLockDAO#getPersistedLockByName(com.mitebex.apex.model.location.Organization, java.lang.String)
     */
    @Override
    public ExternalDataLock getPersistedLockByName(Organization org, String identifier) {

        Query query = this.getSession().createQuery(QUERY_EXTERNAL_LOCKS_IN_ORG_WITH_NAME);
        query.setParameter(S[1], identifier);
        query.setParameter(S[0], org);

        // uniqueResult gives null when no lock matches and throws NonUniqueResultException if more
        // than one row comes back.
        return (ExternalDataLock)query.uniqueResult();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ExternalDataLockDAO#isPersonHasOverride(com.mitebex.apex.model.datalock.ExternalDataLock, com.mitebex.apex.model.Person)
     */
    @Override
    public boolean isPersonHasOverride(ExternalDataLock lock, Person person) {

        Query query = this.getSession().createQuery(QUERY_PERSON_HAS_OVERRIDE);
        // The person's target name and the lock's override permission are bound; a null person or
        // lock throws NullPointerException here, and the permission is passed through Long.valueOf
        // so the query receives a Long.
        query.setParameter(S[2], person.getTargetName());
        query.setParameter(S[3], Long.valueOf(lock.getOverridePermission()));

        List results = query.list();

        // Only whether the list is empty matters; the rows themselves are never read.
        if (results.size() > 0) {
            // we have at least one match
            return true;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ExternalDataLockDAO#removeLock(com.mitebex.apex.model.datalock.ExternalDataLock)
     */
    @Override
    public void removeLock(ExternalDataLock lock) {
        // There is no null check here, so a null lock goes straight to HibernateTemplate.delete.
        this.getHibernateTemplate().delete(lock);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.ExternalDataLockDAO#saveOrUpdateLock(com.mitebex.apex.model.datalock.ExternalDataLock)
     */
    @Override
    public void saveOrUpdateLock(ExternalDataLock lock) {
        // Inserts a new lock or updates an existing one in a single call.
        this.getHibernateTemplate().saveOrUpdate(lock);
    }


    /**
     * Indexed parameter names read by the query methods above; filled in the static block below.
     */
    private static final String[] S = new String[4];

    // strings are stored masked with a repeating five-character XOR key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Same position-based scheme as the event template DAO, but with its own key values.
        for (int i = 0, len = chars.length; i < len; i++) chars[i] ^= (i % 5 == 0 ? 0x73 : (i % 5 == 1 ? 0x45 : (i % 5 == 2 ? 0x10 : (i % 5 == 3 ? 99 : 66))));
        return new String(chars).intern();
    }

    static {
        // Runs once at class initialization, before any query method can read these strings.
        QUERY_PERSON_HAS_OVERRIDE = decode("");
        QUERY_ALL_EXTERNAL_LOCKS_IN_ORG = decode("");
        QUERY_EXTERNAL_LOCKS_IN_ORG_WITH_NAME = decode("");
        S[0] = decode("");
        S[1] = decode("");
        S[2] = decode("");
        S[3] = decode("");
    }

}
