package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.EventDomainConstantDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainConstant;
import com.mitebex.apex.model.EventDomainConstantImpl;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * The Class EventDomainConstantDAOImpl.
 */
public class EventDomainConstantDAOImpl extends HibernateDaoSupport implements EventDomainConstantDAO {

	/**
	 * Gets the log proxy.
	 *
	 * @return the log proxy
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}

	/** The log proxy. */
	private LogProxy logProxy = new LogProxy(this.getClass());

    /**
     * Decodes a stored string by XOR-ing each character with a repeating five-value key.
     *
     * @param encoded the encoded string
     * @return the decoded, interned string
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /** The property names used in the criteria queries. */
    private static final String[] PROPERTY_NAMES = { decode(""), decode(""), decode(""), decode("") };

    /** The Constant QUERY_ALL_NOT_DELETED_CONSTANTS. */
    private static final String QUERY_ALL_NOT_DELETED_CONSTANTS = decode("");

    /**
     * Gets the event domain constants.
     *
     * @return the event domain constants
     */
    @Override
    public List<EventDomainConstant> getEventDomainConstants() {
        Query query = getSession().createQuery(QUERY_ALL_NOT_DELETED_CONSTANTS);
        query.setCacheable(true);
        query.setCacheRegion(EventDomainConstantImpl.class.getName());

        return query.list();
    }

    /**
     * Gets the event domain constant by id.
     *
     * @param id the id
     * @return the event domain constant by id
     */
    @Override
    public EventDomainConstant getEventDomainConstantById(long id) {
        return (EventDomainConstant) this.getSession().load(EventDomainConstantImpl.class, new Long(id));
    }

    /**
     * Gets the event domain constant by name.
     *
     * @param name the name
     * @return the event domain constant by name
     */
    @Override
    public EventDomainConstant getEventDomainConstantByName(String name) {
        Criteria crit = this.getSessionFactory().getCurrentSession().createCriteria(EventDomainConstantImpl.class);

        crit.add(Restrictions.eq(PROPERTY_NAMES[1], name));
        crit.setCacheable(true);
        crit.setCacheRegion(EventDomainConstantImpl.class.getName());

        return (EventDomainConstant) crit.uniqueResult();
    }

    /** The Constant QUERY_CONSTANTS_BY_DOMAIN_ID. */
    private static final String QUERY_CONSTANTS_BY_DOMAIN_ID = decode("");

    /**
     * Gets the event domain constants by event domain.
     *
     * @param domain the domain
     * @return the event domain constants by event domain
     */
    @Override
    public List<EventDomainConstant> getEventDomainConstantsByEventDomain(EventDomain domain) {
        Query query = getSession().createQuery(QUERY_CONSTANTS_BY_DOMAIN_ID);

        query.setParameter(0, domain.getId());
        query.setCacheable(true);
        query.setCacheRegion(EventDomainConstantImpl.class.getName());

        return query.list();
    }

    /**
     * Save or update event domain constant.
     *
     * @param constant the constant
     */
    @Override
    public void saveOrUpdateEventDomainConstant(EventDomainConstant constant) {
        if (constant == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_EVENT_DOMAIN_CONSTANT, new Object[] {}));
        }
        getHibernateTemplate().saveOrUpdate(constant);
    }

    /**
     * Gets the event domain constant.
     *
     * @param name the name
     * @param domain the domain
     * @return the event domain constant
     */
    @Override
    public EventDomainConstant getEventDomainConstant(String name, EventDomain domain) {
        Criteria crit = this.getSessionFactory().getCurrentSession().createCriteria(EventDomainConstantImpl.class);

        crit.add(Restrictions.eq(PROPERTY_NAMES[1], name));
        crit.add(Restrictions.eq(PROPERTY_NAMES[3], domain.getId()));
        crit.setCacheable(true);
        crit.setCacheRegion(EventDomainConstantImpl.class.getName());

        return (EventDomainConstant) crit.uniqueResult();
    }

    /**
     * Gets the event domain constant.
     *
     * @param name the name
     * @param id the id
     * @param domain the domain
     * @return the event domain constant
     */
    @Override
    public EventDomainConstant getEventDomainConstant(String name, long id, EventDomain domain) {
        Criteria crit = this.getSessionFactory().getCurrentSession().createCriteria(EventDomainConstantImpl.class);

        crit.add(Restrictions.eq(PROPERTY_NAMES[1], name));
        crit.add(Restrictions.eq(PROPERTY_NAMES[2], id));
        crit.add(Restrictions.eq(PROPERTY_NAMES[0], domain));
        crit.setCacheable(true);
        crit.setCacheRegion(EventDomainConstantImpl.class.getName());

        return (EventDomainConstant) crit.uniqueResult();
    }

    /**
     * Removes the event domain constant.
     *
     * @param constant the constant
     */
    @Override
    public void removeEventDomainConstant(EventDomainConstant constant) {
        if (constant == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_REMOVE_EVENT_DOMAIN_CONSTANT, new Object[] {}));
        }
        getHibernateTemplate().delete(constant);
    }

    /** The Constant QUERY_CHECK_IF_CONSTANT_NAME_EXISTS. */
    private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS = decode("");

    /**
     * Check if constant exist.
     *
     * @param name the name
     * @param domain the domain
     * @return true, if successful
     */
    @Override
    public boolean checkIfConstantExist(String name, EventDomain domain) {
        return checkIfConstantExist(name, domain.getId());
    }

    /**
     * Check if constant exist.
     *
     * @param name the name
     * @param domainId the domain id
     * @return true, if successful
     */
    @Override
    public boolean checkIfConstantExist(String name, long domainId) {
        if (StringUtility.isEmptyString(name)) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_EVENT_DOMAIN_CONSTANT_NAME, new Object[] {}));
        }

        Query query = getSession().createQuery(QUERY_CHECK_IF_CONSTANT_NAME_EXISTS);
        query.setParameter(0, name);
        query.setParameter(1, domainId);

        Long count = (Long) query.uniqueResult();
        if (count == null) {
            return false;
        }

        return count >= 1;
    }

    /** The Constant QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID. */
    private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID = decode("");

    /**
     * Check if constant exist.
     *
     * @param name the name
     * @param id the id
     * @param domain the domain
     * @return true, if successful
     */
    @Override
    public boolean checkIfConstantExist(String name, long id, EventDomain domain) {
        return checkIfConstantExist(name, id, domain.getId());
    }

    /**
     * Check if constant exist.
     *
     * @param name the name
     * @param id the id
     * @param domainId the domain id
     * @return true, if successful
     */
    @Override
    public boolean checkIfConstantExist(String name, long id, long domainId) {
        if (StringUtility.isEmptyString(name)) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_EVENT_DOMAIN_CONSTANT_NAME, new Object[] {}));
        }

        Query query = getSession().createQuery(QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID);
        query.setParameter(0, name);
        query.setParameter(1, domainId);
        query.setParameter(2, id);
        Long count = (Long) query.uniqueResult();
        if (count == null) {
            return false;
        }
        return count >= 1;
    }
}
