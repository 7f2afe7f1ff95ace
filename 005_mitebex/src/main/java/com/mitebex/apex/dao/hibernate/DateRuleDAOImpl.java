/*
 * Reads and writes date rules, repeating patterns, device timeframes and the three kinds of
 * holiday (standard, org and custom) through Spring's HibernateDaoSupport. Lookups by primary key
 * go through the HibernateTemplate. The lookups scoped to an organization or a device run the HQL
 * string constants with positional parameters on the DAO's session. Holiday searches build their
 * query on a fresh HibernateQueryUtil bound to the session factory's current session. Holiday
 * names are checked for clashes in a fixed order, standard, then org, then custom, and the check
 * stops at the first match.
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
 * DAO for managing persisting/retrieving date rules.
 */
public class DateRuleDAOImpl extends HibernateDaoSupport implements DateRuleDAO {
    /**
     * Created per instance with getClass(), so a subclass logs under its own class; here it is
     * used only to build exception messages.
     */
    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Counts custom holidays, other than the one with the given id, that share the country, the
     * organization and a case-insensitive name. Unlike the org and standard queries, the excluded
     * id is the first positional parameter, so checkIfNameExists binds it at index 0.
     */
    private static final String QUERY_CHECK_IF_CUSTOM_HOLIDAY_NAME_EXISTS =
        " select count(holiday) "
        + " from com.mitebex.apex.model.time.CustomHoliday as holiday "
        + " where holiday.id != ? "
        + " and holiday.country.id = ? "
        + " and holiday.organization = ? "
        + " and UPPER(holiday.name) = UPPER(?) ";

    /**
     * Same check for org holidays, but here the excluded id is bound last, at index 3, after
     * country, organization and name.
     */
    private static final String QUERY_CHECK_IF_ORG_HOLIDAY_NAME_EXISTS =
        " select count(holiday) "
        + " from com.mitebex.apex.model.time.OrgHoliday as holiday "
        + " where holiday.country.id = ? "
        + " and holiday.organization = ? "
        + " and UPPER(holiday.name) = UPPER(?) and holiday.id != ? ";

    /**
     * Standard holidays are not filtered by organization, so only country, case-insensitive name
     * and the excluded id (index 2) are bound.
     */
    private static final String QUERY_CHECK_IF_STANDARD_HOLIDAY_NAME_EXISTS =
        " select count(holiday) "
        + " from com.mitebex.apex.model.time.StandardHoliday as holiday "
        + " where holiday.country.id = ? "
        + " and UPPER(holiday.name) = UPPER(?) and holiday.id != ? ";

    /**
     * Walks from the organization's devices to their timeframes, then to the date-rule containers
     * those timeframes use, then to the containers' inclusive rules, and keeps the repeating
     * pattern among them with the given external key. The key is bound at index 0 and the org id
     * at index 1.
     */
    private static final String QUERY_GET_REPEATING_PATTERN_BY_ORG_EXTERNAL_KEY =
        " select rp "
        + " from com.mitebex.apex.model.time.RepeatingPattern as rp"
        + " where rp.externalKey = ? and rp.id IN ("
        + "  SELECT dateRule.inclusiveRules.id "
        + "   FROM com.mitebex.apex.model.time.DateRuleContainer dateRule "
        + "   WHERE dateRule.id IN "
        + "   (  SELECT timeframe.rules.id "
        + "      FROM com.mitebex.apex.model.time.DeviceTimeframeImpl as timeframe "
        + "      WHERE timeframe.device.organization.id = ? "
        + "    ) )";

    /**
     * Returns only ids, deduplicated, of the inclusive rules reached through the rules of the
     * timeframes on devices in the organization.
     */
    private static final String QUERY_GET_REPEATING_PATTERNS_FOR_DEVICE_TIMEFRAMES_IN_ORG =
        " select distinct(timeframe.rules.inclusiveRules.id) "
        + " from com.mitebex.apex.model.time.DeviceTimeframeImpl as timeframe "
        + " where timeframe.device.organization.id = ? ";

    /**
     * Matches the timeframe with that name on the device passed.
     */
    private static final String QUERY_GET_DEVICE_TIMEFRAME_WITH_NAME_AND_DEVICE =
        " select timeframe "
        + " from com.mitebex.apex.model.time.DeviceTimeframeImpl as timeframe "
        + " where timeframe.name = ? "
        + " and timeframe.device = ? ";

    /** {@inheritDoc} */
    @Override
    public DateRule getRule(long ruleId) {
        // Looks up by the implementation class DateRuleImpl; HibernateTemplate.get returns null
        // when no row has that id instead of throwing.
        return (DateRule) getHibernateTemplate().get(DateRuleImpl.class, Long.valueOf(ruleId));
    }

    /** {@inheritDoc} */
    @Override
    public RepeatingPattern getRepeatingPattern(long ruleId) {
        return (RepeatingPattern) getHibernateTemplate().get(RepeatingPattern.class, Long.valueOf(ruleId));
    }

    /**
     * The name is compared with plain equality, without the UPPER used for holiday names.
     * uniqueResult returns null when nothing matches and throws if more than one timeframe on the
     * device has that name.
     */
    @Override
    public DeviceTimeframe getDeviceTimeframeByNameAndDevice(String name, Device device) {
            Query query = getSession().createQuery(QUERY_GET_DEVICE_TIMEFRAME_WITH_NAME_AND_DEVICE);
            query.setParameter(0, name);
            query.setParameter(1, device);
            DeviceTimeframe result = (DeviceTimeframe) query.uniqueResult();
            return result;
    }

    /** {@inheritDoc} */
    @Override
    public RepeatingPattern getRepeatingPatternByExternalKey(String externalKey,
        long orgId) {

        // uniqueResult gives null when no pattern reachable from the organization has the key, and
        // throws if more than one does.
        Query query = getSession().createQuery(
            QUERY_GET_REPEATING_PATTERN_BY_ORG_EXTERNAL_KEY);
        query.setParameter(0, externalKey);
        query.setParameter(1, Long.valueOf(orgId));
        RepeatingPattern result = (RepeatingPattern) query.uniqueResult();
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public DateRule mergeDateRule(DateRule unmergedDateRule) {
        // merge copies the state onto a persistent instance and returns that instance, while the
        // argument stays detached, so callers must keep using the returned object.
        return (DateRule) getHibernateTemplate().merge(unmergedDateRule);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public List<Holiday> getStandardHolidays() {
        // Unfiltered: loads every standard holiday, of all countries.
        return getHibernateTemplate().find(
            "from com.mitebex.apex.model.time.StandardHoliday");
    }

    /** {@inheritDoc} */
    @Override
    public Holiday getStandardHoliday(long holidayId) {
        return (Holiday) getHibernateTemplate().get(StandardHoliday.class, Long.valueOf(holidayId));
    }

    @Override
    public CustomHoliday getCustomHoliday(long holidayId) {
        return (CustomHoliday) getHibernateTemplate().get(CustomHoliday.class, Long.valueOf(holidayId));
    }

    /** {@inheritDoc} */
    @Override
    public Holiday mergeHoliday(Holiday unmergedHoliday) {
        // Same merge contract as mergeDateRule: work with the returned holiday, not the argument.
        return (Holiday) getHibernateTemplate().merge(unmergedHoliday);
    }

    /**
     * @param holidayID
     *            the id of the holiday.
     * @return {{@link Holiday}}
     */
    public Holiday getOrgHoliday(long holidayID) {
        return (Holiday) getHibernateTemplate().get(OrgHoliday.class, Long.valueOf(holidayID));
    }

    /** {@inheritDoc} */
    @Override
    public void saveOrUpdate(final DateRule dateRule) {
        // Null is turned into a domain exception before Hibernate is reached; saveOrUpdate then
        // inserts or updates depending on whether Hibernate sees the entity as new.
        if (dateRule == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                .logString(LogMessages.INVALID_DATE_RULE));
        }
        getHibernateTemplate().saveOrUpdate(dateRule);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveOrUpdateHoliday(final Holiday holiday) {
        if (holiday == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                .logString(LogMessages.INVALID_HOLIDAY));
        }
        getHibernateTemplate().saveOrUpdate(holiday);
    }

    /**
     * @param holiday
     *            the {@link Holiday} object to be removed.
     */
    @Override
    public void deleteHoliday(final Holiday holiday) {

        if (holiday == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                .logString(LogMessages.INVALID_HOLIDAY_REMOVE));
        }

        getHibernateTemplate().delete(holiday);
    }

    /**
     * @param holidayID
     *            the id of the holiday.
     */
    @Override
    public void deleteHoliday(long holidayID) {
        // Only org holidays are found by id here. A standard or custom holiday id makes
        // getOrgHoliday return null, and the null check in deleteHoliday(Holiday) then throws.
        deleteHoliday(getOrgHoliday(holidayID));
    }

    /**
     * Searches custom holidays.
     *
     * @param criteria
     *            {@link SearchCriteria}
     * @return List of {@link Holiday} objects that matched the search criteria.
     */
    @Override
    public List<Holiday> searchCustomHolidays(SearchCriteria criteria) {
        // Uses the session factory's current session, so a current session must already be bound
        // to the running context when this is called.
        Session currentSession =
            getHibernateTemplate().getSessionFactory().getCurrentSession();
        HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil(); // new
                                                                            // util
                                                                            // is
                                                                            // instantiated
                                                                            // since
                                                                            // it
                                                                            // maintains
                                                                            // the
                                                                            // query
                                                                            // parameters
        hibernateQueryUtil.setEntityClass(CustomHoliday.class);
        hibernateQueryUtil.setHibernateSession(currentSession);
        hibernateQueryUtil.and(criteria);
        return hibernateQueryUtil.list();
    }

    /**
     * Searches standard holidays.
     *
     * @param criteria
     *            {@link SearchCriteria}
     * @return List of {@link Holiday} objects that matched the search criteria.
     */
    @Override
    public List<Holiday> searchStandardHolidays(SearchCriteria criteria) {
        // Same flow as searchCustomHolidays, with StandardHoliday as the queried entity.
        Session currentSession =
            getHibernateTemplate().getSessionFactory().getCurrentSession();
        HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();// new
                                                                            // util
                                                                            // is
                                                                            // instantiated
                                                                            // since
                                                                            // it
                                                                            // maintains
                                                                            // the
                                                                            // query
                                                                            // parameters
        hibernateQueryUtil.setEntityClass(StandardHoliday.class);
        hibernateQueryUtil.setHibernateSession(currentSession);
        hibernateQueryUtil.and(criteria);
        return hibernateQueryUtil.list();
    }

    private boolean checkIfOrgHolidayNameExists(Long customHolidayId,
        String customHolidayName, Long countryId, Organization company) {
        // Binding order here is country, organization, name, excluded id, and it must follow the
        // placeholder order of QUERY_CHECK_IF_ORG_HOLIDAY_NAME_EXISTS.
        Query query =
            getSession().createQuery(QUERY_CHECK_IF_ORG_HOLIDAY_NAME_EXISTS);
        query.setParameter(0, countryId);
        query.setParameter(1, company);
        query.setParameter(2, customHolidayName);
        query.setParameter(3, customHolidayId);
        // count yields a Long that is never negative, so null and 0 both mean no clash and any
        // value of 1 or more means a clash.
        Long result = (Long) query.uniqueResult();
        if (result == null) {
            return false;
        } else if (result >= 1) {
            return true;
        }
        return false;
    }

    private boolean checkIfStandardHolidayNameExists(Long customHolidayId,
        String customHolidayName, Long countryId) {
        Query query =
            getSession()
                .createQuery(QUERY_CHECK_IF_STANDARD_HOLIDAY_NAME_EXISTS);
        // Binding order is country, name, excluded id, as in
        // QUERY_CHECK_IF_STANDARD_HOLIDAY_NAME_EXISTS.
        query.setParameter(0, countryId);
        query.setParameter(1, customHolidayName);
        query.setParameter(2, customHolidayId);
        Long result = (Long) query.uniqueResult();
        if (result == null) {
            return false;
        } else if (result >= 1) {
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean checkIfNameExists(String customHolidayName,
        Long customHolidayId, Long countryId, Organization company) {
        // Nulls and an empty name are rejected up front because these values are bound into the
        // queries below.
        if (customHolidayId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_CUST_HOLIDAY));
        }
        if (countryId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_COUNT_HOLIDAY));
        }
        if (company == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_COMPANY));
        }
        if (StringUtility.isEmptyString(customHolidayName)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_HOLIDAY_NAME));
        }

        // Checked in the order standard, org, custom, and the method returns true at the first
        // clash. For example, a custom holiday named "new year" in a country whose standard
        // holiday is "New Year" clashes here through UPPER, and the org and custom queries are not
        // run.
        if (checkIfStandardHolidayNameExists(customHolidayId,
            customHolidayName, countryId)) {
            return true;
        }
        if (checkIfOrgHolidayNameExists(customHolidayId, customHolidayName,
            countryId, company)) {
            return true;
        }
        // The holiday's own id is excluded, so saving a custom holiday under its current name is
        // not counted as a clash with itself.
        Query query =
            getSession().createQuery(QUERY_CHECK_IF_CUSTOM_HOLIDAY_NAME_EXISTS);
        query.setParameter(0, customHolidayId);
        query.setParameter(1, countryId);
        query.setParameter(2, company);
        query.setParameter(3, customHolidayName);
        Long result = (Long) query.uniqueResult();
        if (result == null) {
            return false;
        } else if (result >= 1) {
            return true;
        }
        return false;
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }


    /** {@inheritDoc} */
    @Override
    public Collection<Long> getAllDeviceTimeframeRuleIDsInOrg(long orgId) {
        Query query = getSession().createQuery(QUERY_GET_REPEATING_PATTERNS_FOR_DEVICE_TIMEFRAMES_IN_ORG);
        query.setParameter(0, Long.valueOf(orgId));
        // query.list() is untyped, so the Long element type is taken on trust from the selected id
        // column.
        Collection<Long> result = query.list();
        return result;
    }
}
