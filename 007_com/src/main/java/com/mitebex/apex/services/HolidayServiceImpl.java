/*
 * Holiday and date-rule operations for the view layer. Most of them pass straight to DateRuleDAO.
 * Beyond that, it finds a holiday by id in a given collection and narrows a DateRule to its
 * concrete kind by casting. It also copies a standard or custom holiday into a new CustomHoliday
 * and removes a deleted custom holiday from its organization. Holiday searches are built per
 * country and run against standard holidays, custom holidays or both. Every DAO-backed method
 * needs setDateRuleDAO to have been called first.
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

public class HolidayServiceImpl implements HolidayService {
	/**
	 * Package-private and null until setDateRuleDAO is called; every DAO-backed method reads it
	 * through getDateRuleDAO.
	 */
	DateRuleDAO dateRuleDAO = null;

	/*****************************************************
	 * @see com.mitebex.apex.services.view.HolidayService#getStandardHoliday(long)
	 *****************************************************/
	@Override
	public Holiday getStandardHoliday(long holidayId) {
		return getDateRuleDAO().getStandardHoliday(holidayId);
	}

	/*****************************************************
	 * @see com.mitebex.apex.services.view.HolidayService#getHolidayWithId(java.lang.String,
	 *      java.util.Collection)
	 *****************************************************/
	@Override
	public Holiday getHolidayWithId(String holidayId, Collection<Holiday> holidays) {	
		// An empty id or a null collection returns null. The id is parsed against each holiday in
		// turn, so "12" returns the first holiday whose id is 12. A non-numeric id throws
		// NumberFormatException once the collection has any element.
		if (!StringUtility.isEmptyString(holidayId)) {
			if (holidays != null) {
				for (Holiday holiday : holidays) {
					if (holiday.getId() == Long.parseLong(holidayId)) {
						return holiday;
					}
				}
			}
		}
		return null;
	}


	/*****************************************************
	 * @see com.mitebex.apex.services.view.HolidayService#mergeHoliday(com.mitebex.apex.model.time.Holiday)
	 *****************************************************/
	@Override
	public Holiday mergeHoliday(Holiday holiday) {
		return getDateRuleDAO().mergeHoliday(holiday);
	}

	/*****************************************************
	 * @see com.mitebex.apex.services.view.HolidayService#mergeDateRule(com.mitebex.apex.model.time.DateRule)
	 *****************************************************/
	@Override
	public DateRule mergeDateRule(DateRule dateRule) {
		return getDateRuleDAO().mergeDateRule(dateRule);
	}

	/*****************************************************
	 * @see com.mitebex.apex.services.view.HolidayService#saveOrUpdateHoliday(com.mitebex.apex.model.time.Holiday)
	 *****************************************************/
	@Override
	public Holiday saveOrUpdateHoliday(Holiday holiday) {
		// Returns the same instance it was given; nothing the DAO might return is passed back.
		getDateRuleDAO().saveOrUpdateHoliday(holiday);
		return holiday;
	}

	/*****************************************************
	 * @see com.mitebex.apex.services.view.HolidayService#saveOrUpdateDateRule(com.mitebex.apex.model.time.DateRule)
	 *****************************************************/
	@Override
	public DateRule saveOrUpdateDateRule(DateRule dateRule) {
		// As with saveOrUpdateHoliday, the argument itself is returned after the save.
		getDateRuleDAO().saveOrUpdate(dateRule);
		return dateRule;
	}

	/*****************************************************
	 * @see com.mitebex.apex.services.view.HolidayService#getRepeatingPattern(com.mitebex.apex.model.time.DateRule)
	 *****************************************************/
	@Override
	public RepeatingPattern getRepeatingPattern(DateRule dateRule) {
		// A plain cast: a rule that is not a RepeatingPattern throws ClassCastException, and null
		// comes back as null.
		return (RepeatingPattern) dateRule;
	}

	/*****************************************************
	 * @see com.mitebex.apex.services.view.HolidayService#getDateRangeCollection(com.mitebex.apex.model.time.DateRule)
	 *****************************************************/
	@Override
	public DateRangeCollection getDateRangeCollection(DateRule dateRangeCollection) {
		// Cast only; a rule of another kind throws ClassCastException.
		return (DateRangeCollection)dateRangeCollection;
	}

	/*****************************************************
	 * @see com.mitebex.apex.services.view.HolidayService#getDateRuleContainer(com.mitebex.apex.model.time.DateRule)
	 *****************************************************/
	@Override
	public DateRuleContainer getDateRuleContainer(DateRule dateRuleContainer) {
		// Cast only; a rule of another kind throws ClassCastException.
		return (DateRuleContainer)dateRuleContainer;
	}

	/*****************************************************
	 * @see com.mitebex.apex.services.view.HolidayService#cloneHoliday(long)
	 *****************************************************/
	@Override
	public CustomHoliday cloneHoliday(long holidayId) {
		// Standard holidays are searched first, and the custom table is only tried when no
		// standard holiday has this id.
		Holiday holiday = getStandardHoliday(holidayId);
		if (holiday == null) {
			holiday = getCustomHoliday(holidayId);
		}
		return new CustomHoliday(holiday);
	}

	@Override
	public Holiday createStandardHoliday() {
		return new StandardHoliday();
	}

	@Override
	public CustomHoliday getCustomHoliday(long holidayId) {
		// Returns null when no custom holiday has this id; otherwise the holiday comes back with
		// its date rule already read.
		CustomHoliday holiday = getDateRuleDAO().getCustomHoliday(holidayId);
		if (holiday != null) {
			// touch the date rule so it is loaded with the holiday
			holiday.getDateRule().getDescription();			
		}
		return holiday;
	}

	@Override
	public boolean checkIfNameExists(String name, Long holidayId, Long dateRuleId,
			Organization organization) {
		return getDateRuleDAO().checkIfNameExists(name, holidayId, dateRuleId, organization);
	}

	@Override
	public void deleteCustomHoliday(long holidayId) {
		// Goes through getCustomHoliday, so only a custom holiday with this id is deleted; an
		// unknown id is a no-op.
		Holiday holiday = getCustomHoliday(holidayId);
		if (holiday != null) {
			Organization org = holiday.getOrganization();
			getDateRuleDAO().deleteHoliday(holiday);
			//remove it from the org too
			org.removeHoliday(holiday);
		}
	}

	@Override
	public Holiday createCustomHoliday(Organization org) {
		// The new holiday is linked to the organization but is not saved here.
		Holiday holiday =  new CustomHoliday();
		holiday.setOrganization(org);
		return holiday;
	}

	@Override
	public void deleteHoliday(long holidayId) {
		getDateRuleDAO().deleteHoliday(holidayId);
	}

	@Override
	public List<Holiday> searchHolidays(Country country, String searchType) {
		// Builds a single criterion on the country field, with the country object itself as the
		// value it must equal.
		SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
		searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
		Set<SearchCriterion> criteria = new HashSet<SearchCriterion>();
		SearchCriterion criterion = new BasicSearchCriterionImpl();
		criterion.setSearchFieldName(HolidaySearchListFieldName.COUNTRY
				.getAccessorName());
		criterion.setOperator(SearchType.EQUALS);
		criterion.setValue(country);
		criteria.add(criterion);
		searchCriteria.setSearchCriterion(criteria);
		// This is the logic the search runs with, since it is set after ANY.
		searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
		// valueOf throws IllegalArgumentException for a name that is not a HolidaySearchType
		// constant.
		HolidaySearchType holidaySearchType = HolidaySearchType.valueOf(searchType);
		if (holidaySearchType.equals(HolidaySearchType.STANDARD_ONLY)) {
			return getDateRuleDAO().searchStandardHolidays(searchCriteria);
		}
		if (holidaySearchType.equals(HolidaySearchType.CUSTOM_ONLY)) {
			return getDateRuleDAO().searchCustomHolidays(searchCriteria);
		}
		// Any type other than STANDARD_ONLY and CUSTOM_ONLY gets both result sets, with the
		// standard holidays first.
		List<Holiday> holidays = new ArrayList<>();
		holidays.addAll(getDateRuleDAO().searchStandardHolidays(
				searchCriteria));
		holidays.addAll(getDateRuleDAO().searchCustomHolidays(
				searchCriteria));
		return holidays;
	}

	/*****************************************************
	 * Setter for DateRuleDAO.
	 * @param dateRuleDAO - The DateRuleDAO used in this service.
	 *****************************************************/
	public void setDateRuleDAO(DateRuleDAO dateRuleDAO) {
		this.dateRuleDAO = dateRuleDAO;
	}

	/*****************************************************
	 * @return DateRuleDAO - Retrieves the DateRuleDAO.
	 *****************************************************/
	public DateRuleDAO getDateRuleDAO() {
		return dateRuleDAO;
	}
	
}
