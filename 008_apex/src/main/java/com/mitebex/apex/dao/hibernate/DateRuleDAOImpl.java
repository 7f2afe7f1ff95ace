/*
 * Reads and writes date rules, repeating patterns, device timeframes and holidays through
 * Hibernate. Lookups by id use HibernateTemplate.get, which returns null for an unknown id. Writes
 * and deletes first reject null with TelviRoCouldNotSaveOrUpdateException and then go through the
 * template. Holiday searches hand their criteria to a HibernateQueryUtil bound to the current
 * session. The name check runs case-insensitive count queries over standard, organization and then
 * custom holidays and stops at the first clash. The HQL strings at the end use positional
 * parameters, which each method binds by index in the order the placeholders appear.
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
import org.hibernate.Session;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Date Rule Data Access Object implementation
 */
public class DateRuleDAOImpl extends HibernateDaoSupport implements DateRuleDAO
{
	/** Log proxy */
	private LogProxy logProxy = new LogProxy(this.getClass());

	@Override
	public DateRule getRule(long ruleId)
	{
        // The lookup targets the mapped class DateRuleImpl. It returns null when no rule has this
        // id.
        return (DateRule) getHibernateTemplate().get(DateRuleImpl.class, ruleId);
	}

    public RepeatingPattern getRepeatingPattern(long ruleId)
    {
        // ruleId is used directly as the repeating pattern's own id.
        return (RepeatingPattern) getHibernateTemplate().get(RepeatingPattern.class, ruleId);
    }

    public DeviceTimeframe getDeviceTimeframeByNameAndDevice(String name, Device device)
	{
        // The query matches the name and any device other than the one given. uniqueResult throws
        // if more than one timeframe matches and returns null if none does.
        Query query = getSession().createQuery(QUERY_GET_DEVICE_TIMEFRAME_WITH_NAME_AND_DEVICE);
        query.setParameter(0, name);
        query.setParameter(1, device);

        DeviceTimeframe result = (DeviceTimeframe) query.uniqueResult();

        return result;
	}

    public RepeatingPattern getRepeatingPatternByExternalKey(String externalKey, long orgId)
	{
        // Searches only patterns that are inclusive rules of rule containers used by timeframes of
        // devices in the organization. The key is bound first and the organization id second.
        Query query = getSession().createQuery(QUERY_GET_REPEATING_PATTERN_BY_ORG_EXTERNAL_KEY);
        query.setParameter(0, externalKey);
        query.setParameter(1, orgId);

        RepeatingPattern result = (RepeatingPattern) query.uniqueResult();

        return result;
	}

	@Override
    public DateRule mergeDateRule(DateRule unmergedDateRule)
	{
		// merge copies state onto a persistent instance and returns that instance. The argument
		// itself stays detached, so callers must use the returned rule.
		DateRule mergedRule = (DateRule) getHibernateTemplate().merge(unmergedDateRule);
		return mergedRule;
	}

	public List<Holiday> getStandardHolidays()
	{
		final String queryString = "from com.mitebex.apex.model.time.StandardHoliday";
		// Having no parameters, this returns every StandardHoliday row.
		return getHibernateTemplate().find(queryString);
	}

	public Holiday getStandardHoliday(long holidayId)
	{
		return (Holiday) getHibernateTemplate().get(StandardHoliday.class, holidayId);
	}

	@Override
    public CustomHoliday getCustomHoliday(long holidayId)
	{
		return (CustomHoliday) getHibernateTemplate().get(CustomHoliday.class, holidayId);
	}

	@Override
    public Holiday mergeHoliday(Holiday unmergedHoliday)
	{
		// As with date rules, the returned holiday is the persistent one, not the argument.
		Holiday mergedHoliday = (Holiday) getHibernateTemplate().merge(unmergedHoliday);
		return mergedHoliday;
	}

    public Holiday getOrgHoliday(long holidayID)
    {
        // Looks only at OrgHoliday, so ids of standard or custom holidays give null here.
        return (Holiday) getHibernateTemplate().get(OrgHoliday.class, holidayID);
    }


	@Override
	public void saveOrUpdate(DateRule dateRule)
	{
		if (dateRule == null)
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_DATE_RULE));
		}

		getHibernateTemplate().saveOrUpdate(dateRule);
	}


    @Override
    public void saveOrUpdateHoliday(Holiday holiday)
    {
        if (holiday == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_HOLIDAY));
        }

        getHibernateTemplate().saveOrUpdate(holiday);
    }

    @Override
    public void deleteHoliday(Holiday holiday)
    {
        if (holiday == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_HOLIDAY_REMOVE));
        }

        getHibernateTemplate().delete(holiday);
    }

    @Override
    public void deleteHoliday(long holidayID)
    {
        // An id with no OrgHoliday makes getOrgHoliday return null, and the overload below then
        // throws TelviRoCouldNotSaveOrUpdateException.
        deleteHoliday(getOrgHoliday(holidayID));
    }


    @Override
    public void deleteDateRule(DateRule dateRule)
    {
        if (dateRule == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_DATE_RULE_REMOVE));
        }

        getHibernateTemplate().delete(dateRule);
    }

	@SuppressWarnings("unchecked")
	public List<Holiday> searchCustomHolidays(SearchCriteria criteria)
	{
    	// Uses the session bound to the current context rather than getSession(), so it must run
    	// where such a session is bound.
    	Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
        // A fresh HibernateQueryUtil is built per call and tied to one entity class, so custom and
        // standard searches never mix.
        HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
        hibernateQueryUtil.setEntityClass(CustomHoliday.class);
        hibernateQueryUtil.setHibernateSession(currentSession);
        hibernateQueryUtil.and(criteria);
        return hibernateQueryUtil.list();
	}

	@SuppressWarnings("unchecked")
	public List<Holiday> searchStandardHolidays(SearchCriteria criteria)
	{
    	Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
        HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
        hibernateQueryUtil.setEntityClass(StandardHoliday.class);
        hibernateQueryUtil.setHibernateSession(currentSession);
        hibernateQueryUtil.and(criteria);
        return hibernateQueryUtil.list();
	}

    private boolean checkIfOrgHolidayNameExists(Long customHolidayId, String customHolidayName, Long countryId, Organization company)
    {
        // Binds country, company, name and then id, matching this query's placeholder order, which
        // differs from the custom-holiday query.
        Query query = getSession().createQuery(QUERY_CHECK_IF_ORG_HOLIDAY_NAME_EXISTS);
        query.setParameter(0, countryId);
        query.setParameter(1, company);
        query.setParameter(2, customHolidayName);
        query.setParameter(3, customHolidayId);

        Long result = (Long) query.uniqueResult();
        if (result == null)
        {
            return false;
        }

        // A count of one or more other holidays with the name means a clash.
        return result >= 1 ? true : false;
    }

    private boolean checkIfStandardHolidayNameExists(Long customHolidayId, String customHolidayName, Long countryId)
    {
        // Same as the organization check but without a company filter, so standard holidays clash
        // across every organization in the country.
        Query query = getSession().createQuery(QUERY_CHECK_IF_STANDARD_HOLIDAY_NAME_EXISTS);
        query.setParameter(0, countryId);
        query.setParameter(1, customHolidayName);
        query.setParameter(2, customHolidayId);

        Long result = (Long) query.uniqueResult();
        if (result == null)
        {
            return false;
        }

        return result >= 1 ? true : false;
    }

	/**
	 * All four arguments are required, and each null or empty value throws
	 * TelviRoInvalidDataException. The holiday's own id is excluded in every query, so renaming
	 * holiday 7 from "Harvest Day" to "HARVEST DAY" only finds id 7 and returns false.
	 */
	public boolean checkIfNameExists(String customHolidayName, Long customHolidayId, Long countryId, Organization company)
	{
		if (customHolidayId == null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_CUST_HOLIDAY));
		}

		if (countryId == null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COUNT_HOLIDAY));
		}

		if (company == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY));
        }

		if (StringUtility.isEmptyString(customHolidayName))
		{
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_HOLIDAY_NAME));
		}

        // Standard holidays are checked first, then organization holidays, and the method returns
        // true on the first match.
        if (checkIfStandardHolidayNameExists(customHolidayId, customHolidayName, countryId))
        {
            return true;
        }

        if (checkIfOrgHolidayNameExists(customHolidayId, customHolidayName, countryId, company))
        {
            return true;
        }

        Query query = getSession().createQuery(QUERY_CHECK_IF_CUSTOM_HOLIDAY_NAME_EXISTS);
        // In the custom query the excluded id comes first, so the binding order here differs from
        // the two helpers.
        query.setParameter(0, customHolidayId);
        query.setParameter(1, countryId);
        query.setParameter(2, company);
        query.setParameter(3, customHolidayName);

		Long result = (Long) query.uniqueResult();
		if (result == null)
		{
			return false;
		}

		// Reached only when neither standard nor organization holidays clash, so the result rests
		// on custom holidays alone.
		return result >= 1 ? true : false;
	}

	private LogProxy getLogProxy()
	{
		return logProxy;
	}

    public Collection<Long> getAllDeviceTimeframeRuleIDsInOrg(long orgId)
    {
        // The query returns ids of the inclusive rules reached through timeframes of devices in
        // the organization. The list is returned unchecked as Long values.
        Query query = getSession().createQuery(QUERY_GET_REPEATING_PATTERNS_FOR_DEVICE_TIMEFRAMES_IN_ORG);
        query.setParameter(0, orgId);

        Collection<Long> result = query.list();

        return result;
    }

    /**
     * UPPER on both sides makes the name match case-insensitive.
     */
    private static final String QUERY_CHECK_IF_CUSTOM_HOLIDAY_NAME_EXISTS =  
            " select count(holiday) " +
            " from com.mitebex.apex.model.time.CustomHoliday as holiday " +
            " where holiday.id != ? " +
            " and holiday.country.id = ? " +
            " and holiday.organization = ? " +
            " and UPPER(holiday.name) = UPPER(?) ";

    private static final String QUERY_CHECK_IF_ORG_HOLIDAY_NAME_EXISTS =
            " select count(holiday) " +
            " from com.mitebex.apex.model.time.OrgHoliday as holiday " +
            " where holiday.country.id = ? " +
            " and holiday.organization = ? " +
            " and UPPER(holiday.name) = UPPER(?)" +
            " and holiday.id != ? ";

    private static final String QUERY_CHECK_IF_STANDARD_HOLIDAY_NAME_EXISTS =
            " select count(holiday) " +
            " from com.mitebex.apex.model.time.StandardHoliday as holiday " +
            " where holiday.country.id = ? " +
            " and UPPER(holiday.name) = UPPER(?)" +
            " and holiday.id != ? ";

    private static final String QUERY_GET_REPEATING_PATTERN_BY_ORG_EXTERNAL_KEY =
            " select rp " +
            " from com.mitebex.apex.model.time.RepeatingPattern as rp" +
            " where rp.externalKey = ? and rp.id IN ( " +
            " SELECT dateRule.inclusiveRules.id " +
            "   FROM com.mitebex.apex.model.time.DateRuleContainer dateRule " +
            "   WHERE dateRule.id IN " +
            "   ( " +
            " SELECT timeframe.rules.id " +
            "      FROM com.mitebex.apex.model.time.DeviceTimeframeImpl as timeframe " +
            "      WHERE timeframe.device.organization.id = ? " +
            "    ) )";

    /**
     * distinct keeps each pattern id once even when several timeframes share it.
     */
    private static final String QUERY_GET_REPEATING_PATTERNS_FOR_DEVICE_TIMEFRAMES_IN_ORG =
            " select distinct(timeframe.rules.inclusiveRules.id) " +
            " from com.mitebex.apex.model.time.DeviceTimeframeImpl as timeframe " +
            " where timeframe.device.organization.id = ? ";

    /**
     * The device condition is "not equal", so a timeframe on the passed device itself is never
     * returned.
     */
    private static final String QUERY_GET_DEVICE_TIMEFRAME_WITH_NAME_AND_DEVICE =
            " select timeframe " +
            " from com.mitebex.apex.model.time.DeviceTimeframeImpl as timeframe " +
            " where timeframe.name = ? " +
            " and timeframe.device != ? ";
}
