/*
 * Holds the state the concrete criteria share: id, flags, organization, criteria reference and
 * type. Field name, operator and value are left to subclasses. Subclasses set their
 * SearchCriterionType in their constructors, as the scenario-predicate and container classes do.
 */
package com.mitebex.apex.model.search;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.utility.StringUtility;

public abstract class SearchCriterionImpl extends TelviRoObject implements SearchCriterion {

	private long id;
	/**
	 * Matching starts case-insensitive until setIsCaseInsensitive(false) is called.
	 */
	private boolean caseInsensitive = true;
	/**
	 * negate() only ever sets this to true and its setter is private, so a negated criterion stays
	 * negated.
	 */
	private boolean negate = false;
	private Organization organization;
	private SearchCriteria criteria;
	private SearchCriterionType searchCriterionType;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void setIsCaseInsensitive(boolean caseInsensitive) {
		this.caseInsensitive = caseInsensitive;
	}
	
	public boolean isCaseInsensitive() {
		return caseInsensitive;
	}
	

	
	/**
	 * Handles basic "%" formatting for Strings.
	 */
	public String getFormattedStringValue() {
		// Relies on the subclass's getStringValue and getOperator. For "abc", BEGINS_WITH gives
		// "abc%" and CONTAINS gives "%abc%". Every other operator, ENDS_WITH included, returns the
		// text unchanged, as does a value StringUtility reports as empty.
		String v = getStringValue();
		if (!StringUtility.isEmptyString(v)) {
			if(SearchType.BEGINS_WITH.equals(getOperator())) {
				v = v + "%";			
			} else if(SearchType.CONTAINS.equals(getOperator())) {
				v = "%" + v + "%";
			}
		}
		return v;
	}

	@Override
	public boolean isNegated() {
		return getNegate();
	}
	
	@Override
	public void negate() {
		setNegate(true);
	}
	
	private void setNegate(boolean value) {
		negate = value;
	}
	
	private boolean getNegate() {
		return negate;
	}

	@Override
	public SearchCriteria getCriteria() {
		return criteria;
	}

	@Override
	public void setCriteria(SearchCriteria criteria) {
		this.criteria = criteria;
	}

	public SearchCriterionType getSearchCriterionType() {
		return searchCriterionType;
	}

	public void setSearchCriterionType(SearchCriterionType searchCriterionType) {
		this.searchCriterionType = searchCriterionType;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}
}
