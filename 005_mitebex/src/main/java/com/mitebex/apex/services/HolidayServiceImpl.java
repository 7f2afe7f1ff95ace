/*
 * Exposes holiday and date-rule operations by delegating persistence to a DateRuleDAO injected
 * through setDateRuleDAO, with a little logic of its own around each call. Lookups, cloning and
 * search choose between the DAO's standard and custom holiday calls, while the create methods
 * build instances here without saving them. Fetching a custom holiday also touches its date rule
 * so the rule is loaded before the caller uses it. Deleting a custom holiday also detaches it from
 * its organization after the DAO removes it.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.DateRuleDAO;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.HolidaySearchListFieldName;
import com.mitebex.apex.model.search.HolidaySearchType;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.CustomHoliday;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DateRuleContainer;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.StandardHoliday;
import com.mitebex.apex.services.view.HolidayService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HolidayServiceImpl implements HolidayService
{
    /**
     * Set by setDateRuleDAO; until then every delegating method fails with a NullPointerException
     * on the null DAO.
     */
    DateRuleDAO dateRuleDAO             = null;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mitebex.apex.services.view.HolidayService#getStandardHoliday
     * (long)
     */
    public Holiday getStandardHoliday(long holidayId)
    {
        return getDateRuleDAO().getStandardHoliday(holidayId);
    }

    /**
     * Linear scan of an in-memory collection, comparing each id with the number parsed from the
     * string. An empty id, a null collection or no match gives null, and a non-numeric id throws
     * NumberFormatException.
     */
    public Holiday getHolidayWithId(String holidayId, Collection<Holiday> holidays)
    {
        if (StringUtility.isEmptyString(holidayId) || holidays == null)
            return null;
        for (Holiday holiday : holidays)
            if (holiday.getId() == Long.parseLong(holidayId))
                return holiday;
        return null;
    }

    public Holiday mergeHoliday(Holiday newHoliday)
    {
        return getDateRuleDAO().mergeHoliday(newHoliday);
    }

    public DateRule mergeDateRule(DateRule rule)
    {
        return getDateRuleDAO().mergeDateRule(rule);
    }

    /**
     * Returns the same instance that was passed in, so callers keep their own reference after the
     * DAO saves it.
     */
    public Holiday saveOrUpdateHoliday(Holiday holiday)
    {
        getDateRuleDAO().saveOrUpdateHoliday(holiday);
        return holiday;
    }

    public DateRule saveOrUpdateDateRule(DateRule rule)
    {
        getDateRuleDAO().saveOrUpdate(rule);
        return rule;
    }

    /**
     * A cast only: it throws ClassCastException when the rule is not a RepeatingPattern, and the
     * two methods below behave the same way for their types.
     */
    public RepeatingPattern getRepeatingPattern(DateRule dateRule)
    {
        return (RepeatingPattern) dateRule;
    }

    public DateRangeCollection getDateRangeCollection(DateRule dateRule)
    {
        return (DateRangeCollection) dateRule;
    }

    public DateRuleContainer getDateRuleContainer(DateRule dateRule)
    {
        return (DateRuleContainer) dateRule;
    }

    /**
     * Looks the id up as a standard holiday first and falls back to the custom lookup only when
     * that returns null; what it finds is copied into a new, unsaved CustomHoliday.
     */
    public CustomHoliday cloneHoliday(long holidayId)
    {
        Holiday subject = getStandardHoliday(holidayId);
        if (subject == null)
            subject = getCustomHoliday(holidayId);
        return new CustomHoliday(subject);
    }

    public Holiday createStandardHoliday()
    {
        return new StandardHoliday();
    }

    public CustomHoliday getCustomHoliday(long holidayId)
    {
        final CustomHoliday retrievedHoliday = getDateRuleDAO().getCustomHoliday(holidayId);
        if (retrievedHoliday != null)
        {
            // A stored custom holiday must carry a rule here, or the description call fails with
            // NullPointerException.
            DateRule retrievedRule = retrievedHoliday.getDateRule();
            retrievedRule.getDescription(); // issue the lazy load within this
                                            // session
        }
        return retrievedHoliday;
    }

    public boolean checkIfNameExists(String customHolidayName, Long customHolidayId, Long countryId,
                    Organization company)
    {
        return getDateRuleDAO().checkIfNameExists(customHolidayName, customHolidayId, countryId, company);
    }

    /**
     * Does nothing when no custom holiday has the id.
     */
    public void deleteCustomHoliday(long holidayId)
    {
        Holiday holiday = getCustomHoliday(holidayId);
        if (holiday != null)
        {
            // Read before the DAO delete so the in-memory organization can drop the holiday
            // afterwards; the holiday must have an organization at this point.
            Organization org = holiday.getOrganization();
            getDateRuleDAO().deleteHoliday(holiday);
            org.removeHoliday(holiday);
        }
    }

    public Holiday createCustomHoliday(Organization organization)
    {
        Holiday holiday = new CustomHoliday();
        holiday.setOrganization(organization);
        return holiday;
    }

    public void deleteHoliday(long holidayID)
    {
        getDateRuleDAO().deleteHoliday(holidayID);
    }

    @SuppressWarnings("unchecked")
    public List<Holiday> searchHolidays(Country country, String holidayType)
    {
        SearchCriteria criteria = new HibernateSearchCriteriaImpl();

        // ALL, set below, is the logic in place when the DAO receives these criteria; the set
        // holds a single country-equals criterion.
        criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);

        Set<SearchCriterion> criterion = new HashSet<SearchCriterion>();

        SearchCriterion critElement = new BasicSearchCriterionImpl();
        critElement.setSearchFieldName(HolidaySearchListFieldName.COUNTRY.getAccessorName());
        critElement.setOperator(SearchType.EQUALS);
        critElement.setValue(country);
        criterion.add(critElement);

        criteria.setSearchCriterion(criterion);

        criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);

        // valueOf throws IllegalArgumentException for a name that matches no constant and
        // NullPointerException for null. Any constant other than STANDARD_ONLY and CUSTOM_ONLY
        // takes the combined branch.
        final HolidaySearchType holidaySearchType = HolidaySearchType.valueOf(holidayType);
        if (holidaySearchType.equals(HolidaySearchType.STANDARD_ONLY))
            return getDateRuleDAO().searchStandardHolidays(criteria);
        else if (holidaySearchType.equals(HolidaySearchType.CUSTOM_ONLY))
            return getDateRuleDAO().searchCustomHolidays(criteria);
        else
        {
            // Standard results come first, then custom ones, both filtered by the same criteria
            // object; for example, two standard matches and one custom match give a three-element
            // list in that order.
            final List<Holiday> allHolidays = new ArrayList<Holiday>();
            allHolidays.addAll(getDateRuleDAO().searchStandardHolidays(criteria));
            allHolidays.addAll(getDateRuleDAO().searchCustomHolidays(criteria));
            return allHolidays;
        }
    }

    public DateRuleDAO getDateRuleDAO()
    {
        return dateRuleDAO;
    }

    public void setDateRuleDAO(DateRuleDAO dateRuleDAO)
    {
        this.dateRuleDAO = dateRuleDAO;
    }
}
