/*
 * Backs a past-alerts form that keeps separate date and time strings for the start and end of a
 * window. It turns them into three criteria: the recipient equals the logged-in user, the alert
 * start is after the window start, and the alert end is before the window end. The company
 * constructor fills in a one-day default window. getSearchCriteria then parses the strings in the
 * user's preferred time zone, so the same text gives different instants for users in different
 * zones. The default constructor leaves every field null.
 */
package com.mitebex.apex.web.search;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.AlertSearchFieldName;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.CoverageSearchFieldName;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PastAlertsSearchCriteriaView extends GenericSearchCriteriaView {
	protected String startTime;
	protected String startDate;

	protected String endTime;
	protected String endDate;

	/**
	 * groupId is only stored and returned by its accessors in this class.
	 */
	protected String groupId;
	
	// Constructor ******************************************************
	public PastAlertsSearchCriteriaView() {
		
	}
	
	public PastAlertsSearchCriteriaView(Organization company) {
		super(company, CoverageSearchFieldName.NAME);
		

		// Default the start to midnight today
		Calendar now = Calendar.getInstance();
		// The defaults are computed in the JVM's default time zone through Calendar.getInstance,
		// while the criteria built later parse these strings in the user's preferred zone.
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		SimpleDateFormat format = new SimpleDateFormat();

		// Set the start date and time
		format.applyPattern("yyyy/MM/dd");
		setStartDate(format.format(now.getTime()));

		setStartTime("00:00");

		now.add(Calendar.HOUR_OF_DAY, 24);
		
		// Set the end date and time one day later
		setEndDate(format.format(now.getTime()));

		setEndTime("00:00");
	}

	
	/** 
	 * Build the criteria for alerts of the logged in user within the start and end date/time.
	 * @param loggedInUser the recipient of the alerts
	 * @return SearchCriteria filled with all criteria from the form
	 */
	public SearchCriteria getSearchCriteria(Person loggedInUser) {
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		// The logic is fixed to ALL here rather than taken from the form. The three criteria are
		// added in the order recipient, start, end.
		criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
		return addAllSearchCriteria(criteria, loggedInUser);
	}

	protected SearchCriteria addAllSearchCriteria(SearchCriteria criteria, Person loggedInUser) {
		criteria.addSearchCriterion(getRecipientCriterion(loggedInUser));

		criteria.addSearchCriterion(getStartDateTimeCriterion(loggedInUser));
		
		criteria.addSearchCriterion(getEndDateTimeCriterion(loggedInUser));
		
		return criteria;
	}

	
	protected SearchCriterion getRecipientCriterion(Person loggedInUser) {
		BasicSearchCriterionImpl basicSearchCriterion = new BasicSearchCriterionImpl();
		// The value is the Person object itself, compared with EQUALS and with case-insensitive
		// matching switched off.
		basicSearchCriterion.setSearchFieldName(AlertSearchFieldName.RECIPIENT.getAccessorName());
		basicSearchCriterion.setOperator(SearchType.EQUALS);
		basicSearchCriterion.setValue(loggedInUser);
		basicSearchCriterion.setIsCaseInsensitive(false);
		return basicSearchCriterion;
	}
	
	protected SearchCriterion getStartDateTimeCriterion(Person loggedInUser) {
		SimpleDateFormat format = new SimpleDateFormat();
		format.setTimeZone(loggedInUser.getPreferredTimezone().getTimeZone());
		format.applyPattern("yyyy/MM/dd HH:mm");

		// The date and time strings are joined with a single space to fit the pattern, for example
		// a yyyy/MM/dd date followed by "00:00". This parse overload returns null instead of
		// throwing when the text does not match, and that null then becomes the criterion value.
		Date dateTime = format.parse(getStartDate() + " " + getStartTime(), new ParsePosition(0));

		BasicSearchCriterionImpl basicSearchCriterion = new BasicSearchCriterionImpl();
		basicSearchCriterion.setSearchFieldName(AlertSearchFieldName.START_DATE.getAccessorName());
		basicSearchCriterion.setOperator(SearchType.GREATER_THAN);
		basicSearchCriterion.setValue(dateTime);
		basicSearchCriterion.setIsCaseInsensitive(false);

		return basicSearchCriterion;
	}	
	
	protected SearchCriterion getEndDateTimeCriterion(Person loggedInUser) {
		SimpleDateFormat format = new SimpleDateFormat();
		format.setTimeZone(loggedInUser.getPreferredTimezone().getTimeZone());
		format.applyPattern("yyyy/MM/dd HH:mm");

		// Built the same way as the start bound, but against END_DATE with LESS_THAN, so the two
		// bounds together form the window the alerts must fall in.
		Date dateTime = format.parse(getEndDate() + " " + getEndTime(), new ParsePosition(0));

		BasicSearchCriterionImpl basicSearchCriterion = new BasicSearchCriterionImpl();
		basicSearchCriterion.setSearchFieldName(AlertSearchFieldName.END_DATE.getAccessorName());
		basicSearchCriterion.setOperator(SearchType.LESS_THAN);
		basicSearchCriterion.setValue(dateTime);
		basicSearchCriterion.setIsCaseInsensitive(false);

		return basicSearchCriterion;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
}
