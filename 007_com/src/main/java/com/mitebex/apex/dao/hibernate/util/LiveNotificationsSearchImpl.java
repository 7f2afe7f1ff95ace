/*
 * Holds the state of one notification search: filter criteria, sort field, sort direction, paging
 * and an organization id. Callers name fields with the public names in the static constants, and a
 * static map shared by all instances translates each of them into the stored field name. The
 * constructor fills that map on first use, so it is ready before any add or sort call.
 * addCriterion, addDateCriteria and setSortField look each name up in the map and pass unknown
 * names through unchanged; criteria pile up in call order.
 */
package com.mitebex.apex.dao.hibernate.util;

import com.mitebex.apex.dao.LiveNotificationsSearch;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * LiveNotificationsSearchImpl can be used for searching Notificationes.
 */
public class LiveNotificationsSearchImpl implements LiveNotificationsSearch {

	/**
	 * Criteria are kept in the order they were added. getCriteriaList returns this same list, not
	 * a copy, and setCriteriaList replaces it outright.
	 */
	private List<SearchCriterion> criteriaList = new ArrayList<SearchCriterion>();
	private String sortField;
	private boolean isAscending = false;
	/**
	 * The paging defaults match the values the setters fall back to for out-of-range input.
	 */
	private int pageNumber = 1;
	private int pageSize = 10;

	private long orgId;
	/**
	 * Static, so every instance reads and fills the same map.
	 */
	private static final HashMap<String, String> liveSearchFields = new HashMap<String, String>();

	/**
	 * Computed once at class load. getLiveSearchFields pairs these entries with the public names
	 * by index, and not in array order.
	 */
	private final static String[] fieldValues = new String[] {unscramble(""), unscramble(""), unscramble(""),
			unscramble(""), unscramble(""), unscramble("")};

	/**
	 * These act as the map's keys and are read only when the map is first filled.
	 */
	public static String DATE = "creationDate";
	public static String INCIDENT_ID = "incidentId";
	public static String EVENT_ID = "eventId";
	public static String DOMAIN_NAME = "domainName";
	public static String RECIPIENT = "recipient";
	public static String MESSAGE = "message";

	public LiveNotificationsSearchImpl() {
		getLiveSearchFields();
	}

	// Reverses the XOR scrambling applied to the stored field names
	private static String unscramble(String text) {
		// The key repeats every five characters; for example, the character at index 7 uses 7 % 5
		// = 2, so key 123. XOR with the same key reverses itself.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 85;
				break;
			case 1:
				key = 53;
				break;
			case 2:
				key = 123;
				break;
			case 3:
				key = 102;
				break;
			default:
				key = 87;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public void addCriterion(String searchField, String value) {
		// A null or all-whitespace field or value is silently ignored. Trimming is only used for
		// this test, so the value is stored as given, surrounding spaces included.
		if (searchField == null || searchField.trim().length() <= 0
				|| value == null || value.trim().length() <= 0) {
			return;
		} else {
			// quick test to see if the field name is one of the proxies and not a real one
			if (liveSearchFields.containsKey(searchField)) {
				searchField = liveSearchFields.get(searchField);
			}
			SearchCriterion crit = new BasicSearchCriterionImpl();
			crit.setSearchFieldName(searchField);
			crit.setOperator(SearchType.CONTAINS);
			crit.setValue(value);
			this.criteriaList.add(crit);
		}
	}

	/**
	 * Adds two criteria on the same field, GREATER_THAN the start and LESS_THAN the end, both
	 * case-sensitive. A null dateRange throws NullPointerException.
	 */
	public void addDateCriteria(DateRange dateRange){
		SearchCriterion startDate = new BasicSearchCriterionImpl();
		// Fetch proxy name for date range -"creationDate"
		String pName = "creationDate";

		if (liveSearchFields.containsKey(pName)) {
			pName = liveSearchFields.get(pName);
		}
		startDate.setSearchFieldName(pName);
		startDate.setOperator(SearchType.GREATER_THAN);
		startDate.setValue(dateRange.getStartDate());
		startDate.setIsCaseInsensitive(false);
		this.criteriaList.add(startDate);

		// Set End Date Range Criteria for Notification
		SearchCriterion endDate = new BasicSearchCriterionImpl();
		endDate.setSearchFieldName(pName);
		endDate.setOperator(SearchType.LESS_THAN);
		endDate.setValue(dateRange.getEndDate());
		endDate.setIsCaseInsensitive(false);
		this.criteriaList.add(endDate);
	}

	public List<SearchCriterion> getCriteriaList() {
		return criteriaList;
	}

	public void setCriteriaList(List<SearchCriterion> criteriaList) {
		this.criteriaList = criteriaList;
	}

	public boolean isAscending() {
		return isAscending;
	}

	public void setAscending(boolean isAscending) {
		this.isAscending = isAscending;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		// Any value below 1 becomes 1; for example, 0 or -3 gives page 1.
		if (pageNumber < 1) {
			pageNumber = 1;
		}
		this.pageNumber = pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public long getOrgId() {
		return orgId;
	}
	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public void setPageSize(int pageSize) {
		// A zero or negative size is reset to the default of 10 rather than clamped to 1.
		if (pageSize <= 0) {
			pageSize = 10;
		}
		this.pageSize = pageSize;
	}

	public String getSortField() {
		return sortField;
	}

	/**
	 * A null or unknown name is stored as given.
	 */
	public void setSortField(String sortField) {
		// quick test to see if the field name is one of the proxies and not a real one
		if (liveSearchFields.containsKey(sortField)) {
			sortField = liveSearchFields.get(sortField);
		}

		this.sortField = sortField;
	}

	public HashMap<String, String> getLiveSearchFields() {
		// The map is filled only while empty, and the shared map itself is returned, so a caller's
		// changes are seen by every instance.
		if (liveSearchFields.isEmpty()) {
			liveSearchFields.put(DATE, fieldValues[5]);
			liveSearchFields.put(INCIDENT_ID, fieldValues[4]);
			liveSearchFields.put(EVENT_ID, fieldValues[2]);
			liveSearchFields.put(DOMAIN_NAME, fieldValues[1]);
			liveSearchFields.put(RECIPIENT, fieldValues[0]);
			liveSearchFields.put(MESSAGE, fieldValues[3]);
		}
		return liveSearchFields;
	}
}
