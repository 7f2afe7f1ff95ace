/*
 * Hibernate data access for global constant records, built on Spring's HibernateDaoSupport. Reads
 * run HQL queries or a criteria lookup, and each is marked cacheable in a region named after
 * GlobalConstantsImpl. Saves and deletes go through the Hibernate template. The name checks reject
 * empty names, and save and remove reject null objects, with logged exceptions before any database
 * work. The query strings and lookup property are produced once, in a static initializer, by an
 * XOR routine, so they are ready before any method runs.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.GlobalConstantsDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.location.GlobalConstants;
import com.mitebex.apex.model.location.GlobalConstantsImpl;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class GlobalConstantsDAOImpl extends HibernateDaoSupport implements GlobalConstantsDAO {


	@Override
	public List<GlobalConstants> getGlobalConstants() {
		Query query = getSession().createQuery(QUERY_ALL_NOT_DELETED_CONSTANTS); 
		// Shares the GlobalConstantsImpl cache region with the name lookup, so repeated calls can
		// be served from the query cache when it is enabled.
		query.setCacheable(true);
		query.setCacheRegion(GlobalConstantsImpl.class.getName());
		return query.list();
	}
	
	@Override
	public GlobalConstants getGlobalConstantById(long id) {
		// load can return an uninitialized proxy without querying, so an id with no row fails only
		// when the proxy is first used, not here.
		return (GlobalConstants) getSession().load(GlobalConstantsImpl.class, new Long(id));
	}
	
	@Override
	public GlobalConstants getGlobalConstantByName(String name) {
		// Uses the factory's current session, so a session must already be bound to the calling
		// context.
		Session session = getSessionFactory().getCurrentSession();
		Criteria criteria = session.createCriteria(GlobalConstantsImpl.class);
		criteria.add(Restrictions.eq(LOOKUP_PROPERTY, name));
		criteria.setCacheable(true);
		criteria.setCacheRegion(GlobalConstantsImpl.class.getName());
		// Returns null when nothing matches and throws if more than one row matches.
		return (GlobalConstants) criteria.uniqueResult();
	}
	
	@Override
	public void saveOrUpdate(GlobalConstants object) {
		if (object != null) {
			getHibernateTemplate().saveOrUpdate(object);
		}  else {
			// The logged message text also becomes the exception message.
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_GLOBAL_CONSTANT));
		}
	}
	
	@Override
	public void removeGlobalConstant(GlobalConstants object) {
		if (object != null) {
			getHibernateTemplate().delete(object);
		}  else {
			throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_REMOVE_GLOBAL_CONSTANT));		}
	}
	
	// verifies if constant name already exists
	@Override
	public boolean checkIfConstantNameExists(String name) {
		if(StringUtility.isEmptyString(name))	{
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_GLOBAL_CONSTANT_NAME));
		}
		Query query = getSession().createQuery(QUERY_CHECK_IF_CONSTANT_NAME_EXISTS); 
		query.setParameter(0, name);
		Long count = (Long) query.uniqueResult();
		// A missing count counts as absent; a count of 2, for example, still returns true.
		if (count == null) return Boolean.FALSE;
		return (count >= 1);
	}
	
	// verifies if constant name exists for a different Id (ignore Id passed)
	@Override
	public boolean checkIfConstantNameExists(String name, long idToIgnore) {
		if(StringUtility.isEmptyString(name))	{
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_GLOBAL_CONSTANT_NAME));
		}
		Query query = getSession().createQuery(QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID); 
		query.setParameter(0, name);
		query.setParameter(1, idToIgnore);
		Long count = (Long) query.uniqueResult();
		if (count == null) return Boolean.FALSE;
		return (count >= 1);
	}
	
	

	/**
	 * One proxy per instance, keyed by the runtime class, so a subclass logs under its own name.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	private LogProxy getLogProxy() {
		return logProxy;
	}
	
	private static final String LOOKUP_PROPERTY;
	
    private static final String QUERY_ALL_NOT_DELETED_CONSTANTS;
    
    private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS; 
    private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID; 

    static {
        // Final static fields must be assigned exactly once, before the class is used.
        LOOKUP_PROPERTY = decode("");
        QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID = decode("");
        QUERY_CHECK_IF_CONSTANT_NAME_EXISTS = decode("");
        QUERY_ALL_NOT_DELETED_CONSTANTS = decode("");
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Index i uses key i % 5, so i = 5 reuses the first key; decoding twice restores the
            // input because XOR undoes itself.
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned so equal strings share one pooled instance.
        return new String(chars).intern();
    }
	
}
