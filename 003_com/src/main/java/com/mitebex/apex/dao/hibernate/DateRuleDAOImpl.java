/*
 * Reads and writes date rules, repeating patterns, device timeframes and standard, organization
 * and custom holidays through Spring's HibernateTemplate and the Hibernate session. Single
 * entities are loaded by id with get, which yields null when no row exists. The HQL strings below
 * serve lookups by name, external key or organization, with positional parameters bound in the
 * order their question marks appear. Save and delete methods reject a null argument with a logged
 * exception before Hibernate is called. Holiday name checks run the standard, then the
 * organization, then the custom query, and stop at the first hit.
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
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate specific implementation of logic to retrieve and update date rules as well as
 * standard, organization, and custom holidays.
 *
 */
public class DateRuleDAOImpl 
	extends HibernateDaoSupport
	implements DateRuleDAO {


	/**
	 * Supplies, through logString, the message text of every exception this class creates.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());


	
    /*-------------------------------------------------------------------------------------
     * NAMED QUERIES
     *-----------------------------------------------------------------------------------*/

	// Conditionals
	private static final String QUERY_CHECK_IF_CUSTOM_HOLIDAY_NAME_EXISTS =
		" select count(holiday) " +
		" from com.mitebex.apex.model.time.CustomHoliday as holiday " +
		" where holiday.id != ? " +
		" and holiday.country.id = ? " +
		" and holiday.organization = ? " +
		" and UPPER(holiday.name) = UPPER(?) "
	;
	/**
	 * Parameters here run country, organization, name, excluded id, unlike the custom query above,
	 * which takes the excluded id first. The id exclusion keeps a holiday being renamed from
	 * matching itself, and UPPER on both sides makes the name match case-insensitive.
	 */
	private static final String QUERY_CHECK_IF_ORG_HOLIDAY_NAME_EXISTS =
		" select count(holiday) " +
		" from com.mitebex.apex.model.time.OrgHoliday as holiday " +
		" where holiday.country.id = ? " +
		" and holiday.organization = ? " +
		" and UPPER(holiday.name) = UPPER(?) and holiday.id != ? "
	;
	/**
	 * Has no organization filter, so a standard holiday name in a country is found whichever
	 * organization asks; parameters run country, name, excluded id.
	 */
	private static final String QUERY_CHECK_IF_STANDARD_HOLIDAY_NAME_EXISTS =
		" select count(holiday) " +
		" from com.mitebex.apex.model.time.StandardHoliday as holiday " +
		" where holiday.country.id = ? " +
		" and UPPER(holiday.name) = UPPER(?) and holiday.id != ? "
	;
	
	// Queries
	private static final String QUERY_GET_REPEATING_PATTERN_BY_ORG_EXTERNAL_KEY =
		" select rp " +
		" from com.mitebex.apex.model.time.RepeatingPattern as rp" +
		" where rp.externalKey = ? and rp.id IN" +
		" (  SELECT rules.id " +
		"   FROM com.mitebex.apex.model.time.DateRuleContainer dateRule join dateRule.inclusiveRules rules" +
		"    WHERE dateRule.id IN" +
		"    (  SELECT timeframe.rules.id" +
		"       FROM com.mitebex.apex.model.time.DeviceTimeframeImpl as timeframe" +
		"       WHERE timeframe.device.organization.id = ? " +
		"    )" +
		" )";
		
			
	/**
	 * Unlike the external-key query above, which returns whole patterns, this returns only the
	 * distinct ids of the inclusive rules inside the rule containers that timeframes of the
	 * organization's devices point to.
	 */
	private static final String QUERY_GET_REPEATING_PATTERNS_FOR_DEVICE_TIMEFRAMES_IN_ORG =
		" select distinct(rules.id) " +
		" from com.mitebex.apex.model.time.DateRuleContainer dateRule join dateRule.inclusiveRules rules where dateRule.id in" + 
		" ( " +
		" select timeframe.rules.id " +
		"   from com.mitebex.apex.model.time.DeviceTimeframeImpl as timeframe " +
		"    where timeframe.device.organization.id = ? " +
		" )";
	
	/**
	 * The name must match exactly, with case, and the device is compared as an entity.
	 */
	private static final String QUERY_GET_DEVICE_TIMEFRAME_WITH_NAME_AND_DEVICE = 
		" select timeframe " +
		" from com.mitebex.apex.model.time.DeviceTimeframeImpl as timeframe " +
		" where timeframe.name = ? " +
		" and timeframe.device = ? ";
	
	
	/*-------------------------------------------------------------------------------------
	 * ACCESSOR METHODS
	 *-----------------------------------------------------------------------------------*/
	@Override
    public DateRule getRule(long ruleId) {
		// Null when no rule has this id.
		return (DateRule) getHibernateTemplate().get(DateRuleImpl.class, ruleId);
    }
	
	@Override
    public RepeatingPattern getRepeatingPattern(long ruleId) {
		return (RepeatingPattern) getHibernateTemplate().get(RepeatingPattern.class, ruleId);
    }
	
	
	@Override
	public DeviceTimeframe getDeviceTimeframeByNameAndDevice(String name, Device device){
		
		Query sessionQuery = getSession().createQuery(
				QUERY_GET_DEVICE_TIMEFRAME_WITH_NAME_AND_DEVICE
		);
		sessionQuery.setParameter(0, name);
		sessionQuery.setParameter(1, device);
		
		// uniqueResult gives null when nothing matches and throws Hibernate's
		// NonUniqueResultException when a device has two timeframes with this name.
		DeviceTimeframe result = (DeviceTimeframe) sessionQuery.uniqueResult();
		
		return result;
	}
	

    /**
     * Retrieve the RepeatingPattern matching the externalKey for the given orgId.  Only patterns used
     * by the DeviceTimeframes of the organization's devices are considered.
     * If a matching RepeatingPattern isn't found, return null.
     * @return RepeatingPattern object that matches the externalKey.
     */
    @Override
    public RepeatingPattern getRepeatingPatternByExternalKey(String externalKey, long orgId) {
    	Query sessionQuery = getSession().createQuery(
    			QUERY_GET_REPEATING_PATTERN_BY_ORG_EXTERNAL_KEY
    	);
    	sessionQuery.setParameter(0, externalKey);
		sessionQuery.setParameter(1, orgId);
		
		// Null when the organization's timeframes reach no pattern with this key; two different
		// patterns with the key make uniqueResult throw.
		RepeatingPattern result = (RepeatingPattern) sessionQuery.uniqueResult();
		
		return result;
    }
	
	/*-------------------------------------------------------------------------------------
	 * MUTATOR METHODS
	 *-----------------------------------------------------------------------------------*/

	@Override
    public DateRule mergeDateRule(DateRule unmergedDateRule) {
    	// merge copies the detached object's state onto a persistent instance and returns that
    	// instance, so callers must go on with the returned object rather than the argument.
    	return (DateRule) getHibernateTemplate().merge(unmergedDateRule);
    }
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Holiday> getStandardHolidays(){
		// Loads every standard holiday, with no filter or order.
		return getHibernateTemplate().find("from com.mitebex.apex.model.time.StandardHoliday");
	}

	@Override
    public Holiday getStandardHoliday(long holidayId){
		return (Holiday) getHibernateTemplate().get(StandardHoliday.class, holidayId);
    }
	
	@Override
    public CustomHoliday getCustomHoliday(long holidayId) {
		return (CustomHoliday) getHibernateTemplate().get(CustomHoliday.class, holidayId);
    }

	@Override
    public Holiday mergeHoliday(Holiday unmergedHoliday){
		// Works for any Holiday subtype; as with mergeDateRule, the returned instance is the
		// persistent one.
		return (Holiday) getHibernateTemplate().merge(unmergedHoliday);
    }

	/**
	 * Returns null for an id that has no organization holiday row.
	 */
	public Holiday getOrgHoliday(long holidayID){
		
		return (Holiday) getHibernateTemplate().get(OrgHoliday.class, holidayID);
	}

	/*-------------------------------------------------------------------------------------
    * OBJECT UPDATE METHODS
    *-----------------------------------------------------------------------------------*/

	@Override
    public void saveOrUpdate(DateRule dateRule) {
		if ( dateRule == null ) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_DATE_RULE));
		}
		
		// saveOrUpdate inserts when the rule has no identifier yet and updates otherwise, so one
		// call serves new and edited rules.
		getHibernateTemplate().saveOrUpdate(dateRule);
    }

	@Override
    public void saveOrUpdateHoliday(Holiday holiday) {
		if ( holiday == null ) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_HOLIDAY));
		}
		getHibernateTemplate().saveOrUpdate(holiday);
    }
	
	/*-------------------------------------------------------------------------------------
    * OBJECT REMOVE METHODS
    *-----------------------------------------------------------------------------------*/

	
	@Override
	public void deleteHoliday(Holiday holiday) {
		
		if ( holiday == null ) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_HOLIDAY_REMOVE));
		}
		getHibernateTemplate().delete(holiday);
	}

	@Override
	public void deleteHoliday(long holidayID) {
		
		// The id is looked up only as an organization holiday, so a standard or custom holiday id
		// finds nothing and the resulting null makes deleteHoliday(Holiday) throw.
		deleteHoliday(this.getOrgHoliday(holidayID));
	}

	@Override
    public void deleteDateRule(DateRule dateRule) {
		if ( dateRule == null ) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_DATE_RULE_REMOVE));
		}
		
		getHibernateTemplate().delete(dateRule);
    }

	/*-------------------------------------------------------------------------------------
    * SEARCH METHODS
    *-----------------------------------------------------------------------------------*/
	@Override
	public List<Holiday> searchCustomHolidays(SearchCriteria criteria) {
	    // Takes the session bound to the current context rather than calling getSession, so it
	    // relies on the caller having one bound.
	    org.hibernate.Session s = getHibernateTemplate().getSessionFactory().getCurrentSession();
	    HibernateQueryUtil hqu = new HibernateQueryUtil();
		hqu.setEntityClass(CustomHoliday.class);
		hqu.setHibernateSession(s);
		// The entity class and session are set first; the whole criteria object is then handed to
		// the query builder and list runs the query.
		hqu.and(criteria); 
	    return hqu.list();
	}
	
	@Override
	public List<Holiday> searchStandardHolidays(SearchCriteria criteria) {
	    org.hibernate.Session s = getHibernateTemplate().getSessionFactory().getCurrentSession();
	    HibernateQueryUtil hqu = new HibernateQueryUtil();
		hqu.setEntityClass(StandardHoliday.class);
		hqu.setHibernateSession(s);
		hqu.and(criteria); 
	    return hqu.list();
	}

	private boolean checkIfOrgHolidayNameExists(Long customHolidayId,String customHolidayName, Long countryId, Organization company){
		
		Query query = getSession().createQuery(QUERY_CHECK_IF_ORG_HOLIDAY_NAME_EXISTS);
		
		query.setParameter(0,countryId);
		query.setParameter(1,company);
		query.setParameter( 2, customHolidayName );
		query.setParameter(3,customHolidayId);
		// A count query returns one Long; the null guard treats a missing count as no match.
		Long result = (Long) query.uniqueResult();
		
		if(result ==null)
			return false;
		return result >= 1 ;
	}
    
    private boolean checkIfStandardHolidayNameExists(Long customHolidayId,String customHolidayName, Long countryId){
		
		Query query = getSession().createQuery(QUERY_CHECK_IF_STANDARD_HOLIDAY_NAME_EXISTS);
		
		query.setParameter(0,countryId);
		query.setParameter(1,customHolidayName);
		query.setParameter(2,customHolidayId);
		
		Long result = (Long) query.uniqueResult();
		
		if(result ==null)
			return false;
		return result >= 1 ;
	}

	@Override
	public boolean checkIfNameExists(String customHolidayName, Long customHolidayId, Long countryId, Organization company)  {
		
		// All four arguments are required; each missing one throws TelviRoInvalidDataException
		// with its own message before any query runs.
		if(customHolidayId==null){
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_CUST_HOLIDAY));
    	}
		if(countryId ==null){
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COUNT_HOLIDAY));
    	}
		if(company==null){
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
		}
		if(StringUtility.isEmptyString(customHolidayName)){
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_HOLIDAY_NAME));
		}

		// Example: giving custom holiday 7 the name "labor day" in a country that has standard
		// holiday "Labor Day" returns true here, and the organization and custom queries never
		// run.
		if (this.checkIfStandardHolidayNameExists(customHolidayId, customHolidayName, countryId))
			return true;
		
		if (this.checkIfOrgHolidayNameExists(customHolidayId, customHolidayName, countryId, company))
			return true;
		
		Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_HOLIDAY_NAME_EXISTS);
		
		// Bound in this query's own order: excluded id first, then country, organization and name.
		query.setParameter(0, customHolidayId);
		query.setParameter( 1, countryId );
		query.setParameter( 2, company );
		query.setParameter( 3, customHolidayName );
		
		Long result = (Long) query.uniqueResult();
		
		if(result ==null)
			return false;
		// One or more means another custom holiday of this organization and country already uses
		// the name.
		return result >= 1 ;
	}

	private LogProxy getLogProxy() {
		return this.logProxy;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<Long> getAllDeviceTimeframeRuleIDsInOrg(long orgId){
		
		Query query = getSession().createQuery(QUERY_GET_REPEATING_PATTERNS_FOR_DEVICE_TIMEFRAMES_IN_ORG);
		query.setParameter( 0, orgId);

		
		// Each element is a rule id as a Long; an organization whose devices have no timeframes
		// yields an empty list.
		Collection<Long> result = query.list();
	
		return result;
	
	}
}
