/*
 * Provides Hibernate data access for date rules, repeating patterns, device timeframes and
 * standard, org and custom holidays, built on Spring's HibernateDaoSupport. Lookups, merges, saves
 * and deletes of single entities go through the inherited HibernateTemplate. Name- or key-based
 * lookups bind positional parameters to HQL strings held in static constants, which decode builds
 * once when the class loads. Criteria searches instead wrap the session factory's current session
 * in a HibernateQueryUtil. The holiday-name check validates its inputs and then runs up to three
 * count queries in a fixed order, stopping at the first match.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.DateRuleDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.CustomHoliday;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DateRuleImpl;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.OrgHoliday;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.StandardHoliday;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class DateRuleDAOImpl extends HibernateDaoSupport implements DateRuleDAO {
	
	/**
	 * Created per instance from the runtime class, so a subclass logs under its own name; every
	 * null-argument and invalid-data exception message in this class is produced through it.
	 */
	private LogProxy logProxy = new LogProxy(getClass());
	
	/**
	 * The query constants are assigned in declaration order during class initialization, each
	 * through decode, so their HQL text exists only at runtime and cannot be read from these
	 * lines.
	 */
	private static final String QUERY_GET_STANDARD_HOLIDAYS = decode("");
	
	private static final String QUERY_CHECK_IF_CUSTOM_HOLIDAY_NAME_EXISTS = decode("");
	
	private static final String QUERY_CHECK_IF_ORG_HOLIDAY_NAME_EXISTS = decode("");

	private static final String QUERY_CHECK_IF_STANDARD_HOLIDAY_NAME_EXISTS = decode("");
	
	private static final String QUERY_GET_DEVICE_TIMEFRAME_WITH_NAME_AND_DEVICE = decode("");
	
	private static final String QUERY_GET_REPEATING_PATTERN_BY_ORG_EXTERNAL_KEY = decode("");
	
	private static final String QUERY_GET_REPEATING_PATTERNS_FOR_DEVICE_TIMEFRAMES_IN_ORG = decode("");
	
	//Decodes an obfuscated string constant by XOR-ing each char with a repeating key
	private static String decode(String encoded) {
		// Key entries are reused cyclically through i % key.length, so index 5 wraps back to the
		// first entry; applying decode twice returns the input, since XOR with the same value
		// cancels out.
		int[] key = {50, 100, 97, 122, 33};
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		// Interning makes equal results share one String instance; an input of length zero skips
		// the loop and yields a string of length zero.
		return new String(chars).intern();
	}
	
	public DateRule getRule(long id) {
		return (DateRule) getHibernateTemplate().get(DateRuleImpl.class, id);
	}
	
	public RepeatingPattern getRepeatingPattern(long id) {
		return getHibernateTemplate().get(RepeatingPattern.class, id);
	}
	
	public DeviceTimeframe getDeviceTimeframeByNameAndDevice(String name, Device device) {
		// Positional parameters are bound by zero-based index, so their order must match the
		// placeholder order inside the constant; uniqueResult returns null when nothing matches
		// and throws if more than one row matches.
		Query query = getSession().createQuery(QUERY_GET_DEVICE_TIMEFRAME_WITH_NAME_AND_DEVICE);
		query.setParameter(0, name);
		query.setParameter(1, device);
		return (DeviceTimeframe) query.uniqueResult();
	}
	
	public RepeatingPattern getRepeatingPatternByExternalKey(String externalKey, long orgId) {
		Query query = getSession().createQuery(QUERY_GET_REPEATING_PATTERN_BY_ORG_EXTERNAL_KEY);
		query.setParameter(0, externalKey);
		query.setParameter(1, orgId);
		return (RepeatingPattern) query.uniqueResult();
	}	
	
	public DateRule mergeDateRule(DateRule dateRule) {
		return getHibernateTemplate().merge(dateRule);
	}

	public List<Holiday> getStandardHolidays() {
		// find returns an untyped list that is cast without any check, so the element type depends
		// entirely on what the query selects.
		return (List) getHibernateTemplate().find(QUERY_GET_STANDARD_HOLIDAYS);
	}
	
	public Holiday getStandardHoliday(long id) {
		return (Holiday) getHibernateTemplate().get(StandardHoliday.class, id);
	}

	public CustomHoliday getCustomHoliday(long id) {
		return getHibernateTemplate().get(CustomHoliday.class, id);
	}
	
	public Holiday mergeHoliday(Holiday holiday) {
		return getHibernateTemplate().merge(holiday);
	}

	public Holiday getOrgHoliday(long id) {
		return (Holiday) getHibernateTemplate().get(OrgHoliday.class, id);
	}
	
	public void saveOrUpdate(DateRule dateRule){
		// Null is rejected before Hibernate is touched, so the caller gets the domain exception
		// rather than a Hibernate one; saveOrUpdate then inserts or updates depending on whether
		// Hibernate sees the entity as new.
		if (dateRule == null){
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_DATE_RULE));
		}
		getHibernateTemplate().saveOrUpdate(dateRule);
	}
	
	public void saveOrUpdateHoliday(Holiday holiday){
		if (holiday == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_HOLIDAY));
		}
		getHibernateTemplate().saveOrUpdate(holiday);		
	}

	public void deleteHoliday(Holiday holiday) {
		if (holiday == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_HOLIDAY_REMOVE));
		}
		getHibernateTemplate().delete(holiday);		
	}
	
	public void deleteHoliday(long id) {
		// Only OrgHoliday is looked up here, so an id that matches no org holiday makes get return
		// null and the overload below throws.
		Holiday holidayToDelete = getOrgHoliday(id);
		deleteHoliday(holidayToDelete);	
	}
	
	public List<Holiday> searchCustomHolidays(SearchCriteria criteria) {
		// Uses getCurrentSession rather than getSession, so a session must already be bound to the
		// current context, usually by a surrounding transaction.
		Session session = this.getHibernateTemplate().getSessionFactory().getCurrentSession();
		HibernateQueryUtil query = new HibernateQueryUtil();
		query.setEntityClass(CustomHoliday.class);
		query.setHibernateSession(session);
		// The entity class and session are set first because list runs against them; the criteria
		// become AND conditions on that entity.
		query.and(criteria);
		return query.list();
	}
	
	public List<Holiday> searchStandardHolidays(SearchCriteria criteria) {
		Session session = this.getHibernateTemplate().getSessionFactory().getCurrentSession();
		HibernateQueryUtil query = new HibernateQueryUtil();
		query.setEntityClass(StandardHoliday.class);
		query.setHibernateSession(session);
		query.and(criteria);
		return query.list();
	}
	
	private boolean checkIfOrgHolidayNameExists(final Long id, final String name, final Long count, 
			final Organization organization) {
		Query query = getSession().createQuery(QUERY_CHECK_IF_ORG_HOLIDAY_NAME_EXISTS);
		query.setParameter(0, count);
		query.setParameter(1, organization);
		query.setParameter(2, name);
		query.setParameter(3, id);
		
		// The query returns a count; null is treated like zero, and any count of one or more means
		// the name is taken.
		Long result = (Long) query.uniqueResult();
		if(result == null) {
			return false;
		}
		if(result.longValue() >= 1) {
			return true;
		}
		return false;
	}
	
	private boolean checkIfStandardHolidayNameExists(final Long id, final String name, final Long count) {
		Query query = getSession().createQuery(QUERY_CHECK_IF_STANDARD_HOLIDAY_NAME_EXISTS);
		query.setParameter(0, count);
		query.setParameter(1, name);
		query.setParameter(2, id);
		
		Long result = (Long) query.uniqueResult();
		if(result == null) {
			return false;
		}
		if(result.longValue() >= 1) {
			return true;
		}
		return false;
	}
	
	public boolean checkIfNameExists(final String name, final Long id,
				final Long count, final Organization organization) {
		
		//conditions
		if(id == null) {
			// All four arguments are required and are checked before any query runs, so no query
			// is issued with a null parameter or an empty name.
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_CUST_HOLIDAY));
		}
		if(count == null) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COUNT_HOLIDAY));
		}
		if(organization == null) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
		}
		if(StringUtility.isEmptyString(name)) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_HOLIDAY_NAME));			
		}
		
		//does the name exist in a standard holiday?
		if(checkIfStandardHolidayNameExists(id, name, count)) {
			return true;
		}
		
		//does the name exist in an org holiday?
		if(checkIfOrgHolidayNameExists(id, name, count, organization)) {
			return true;
		}
		
		//lastly, does the name exist in a custom holiday?
		Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_HOLIDAY_NAME_EXISTS);
		// Here id is bound first, unlike the standard and org queries where count comes first and
		// id last; each binding must follow its own query's placeholder order.
		query.setParameter(0, id);
		query.setParameter(1, count);
		query.setParameter(2, organization);
		query.setParameter(3, name);
		
		Long result = (Long) query.uniqueResult();
		if(result == null) {
			return false;
		}
		if(result.longValue() >= 1) {
			return true;
		}
		return false;
	}
	
	private LogProxy getLogProxy() {
		return logProxy;
	}

	public Collection<Long> getAllDeviceTimeframeRuleIDsInOrg(long orgID) {
		Query query = getSession().createQuery(QUERY_GET_REPEATING_PATTERNS_FOR_DEVICE_TIMEFRAMES_IN_ORG);
		// orgID is the only parameter; the raw list is returned as a collection of Long without
		// conversion, so elements are only cast when callers read them.
		query.setParameter(0, orgID);
		return query.list();
	}
	
}
