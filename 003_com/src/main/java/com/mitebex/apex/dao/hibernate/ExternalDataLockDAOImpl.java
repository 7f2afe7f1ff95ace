/*
 * Reads and writes external data locks through Spring's HibernateDaoSupport. It offers HQL lookups
 * by organization and by internal name, an override check for a person, and delete and
 * saveOrUpdate through the Hibernate template. The query text and parameter names are static
 * constants that decode builds at class initialization with its own cycle of five keys.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ExternalDataLockDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.datalock.ExternalDataLock;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ExternalDataLockDAOImpl extends HibernateDaoSupport implements ExternalDataLockDAO
{
    private static final String QUERY_ALL_EXTERNAL_LOCKS_IN_ORG = decode("");
    private static final String QUERY_EXTERNAL_LOCKS_IN_ORG_WITH_NAME = decode("");
    private static final String QUERY_PERSON_HAS_OVERRIDE = decode("");
    /**
     * These are parameter names: TEXT[0] is the organization, TEXT[1] the internal name, TEXT[2]
     * the override permission and TEXT[3] the person's target name.
     */
    private static final String[] TEXT = {
        decode(""), decode(""), decode(""), decode("")
    };

    public ExternalDataLockDAOImpl()
    {
    }

    /**
     * Reverses the XOR encoding of the stored string literals.
     */
    private static String decode(String encoded)
    {
        // Uses the same position-modulo-5 scheme as the event template DAO but with different
        // keys. For example, index 3 is XORed with 3.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public List<ExternalDataLock> getAllPersistedLocksForOrg(Organization organization)
    {
        Session session = this.getSession();
        Query query = session.createQuery(QUERY_ALL_EXTERNAL_LOCKS_IN_ORG);
        query.setParameter(TEXT[0], organization);

        // Returns every lock for the organization as an unchecked list, which is empty when there
        // are none.
        return query.list();
    }

    public ExternalDataLock getPersistedLockByName(Organization organization, String internalName)
    {
        Session session = this.getSession();
        Query query = session.createQuery(QUERY_EXTERNAL_LOCKS_IN_ORG_WITH_NAME);
        query.setParameter(TEXT[1], internalName);
        query.setParameter(TEXT[0], organization);

        // uniqueResult returns null when no lock matches and throws when more than one row
        // matches.
        return (ExternalDataLock) query.uniqueResult();
    }

    public boolean isPersonHasOverride(ExternalDataLock dataLock, Person person)
    {
        Session session = this.getSession();
        Query query = session.createQuery(QUERY_PERSON_HAS_OVERRIDE);
        // The person is matched by target name, not as an entity. The permission is boxed as a
        // Long, so the query parameter must accept that type.
        query.setParameter(TEXT[3], person.getTargetName());
        query.setParameter(TEXT[2], Long.valueOf(dataLock.getOverridePermission()));

        // Any matching row grants the override, though every row is loaded just to test whether
        // the list is empty.
        return query.list().size() > 0;
    }

    public void removeLock(ExternalDataLock lockToRemove)
    {
        this.getHibernateTemplate().delete(lockToRemove);
    }

    public void saveOrUpdateLock(ExternalDataLock dataLock)
    {
        // Inserts a transient lock or updates a detached one, following Hibernate's saveOrUpdate
        // rules.
        this.getHibernateTemplate().saveOrUpdate(dataLock);
    }
}
