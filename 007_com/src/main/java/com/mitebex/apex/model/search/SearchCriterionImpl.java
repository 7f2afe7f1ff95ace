package com.mitebex.apex.model.search;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Base implementation of the AP criterion object.
 * 
 * This base class provides generic methods that are
 * required to handle a generic criterion in most cases.
 * The getSearchFieldName() method does have to be
 * implemented in a subclass.
 * 
 * @see TelviRoObject
 * @see SearchCriterion
 */
public abstract class SearchCriterionImpl extends TelviRoObject
		implements SearchCriterion {

	// ~ Instance fields =======================================================
	/** The unique ID. */
	private long id;
	/** Case Insensitive search. */
	private boolean caseInsensitive = true;
	/** The search criteria. */
	private SearchCriteria criteria;
	/** Type of this criterion. */
	private SearchCriterionType searchCriterionType;
	/** Negation filter. */
	private boolean negate = false;

	/** Assigned Organization. */
	private Organization organization;	
	
	// ~ Public methods ========================================================
	/** @inheritDoc */
	public long getId() {
		return id;
	}

	/** @inheritDoc */
	public void setId(long id) {
		this.id = id;
	}

	/** @inheritDoc */
	public void setIsCaseInsensitive(boolean insensitive) {
		this.caseInsensitive = insensitive;
	}

	/** @inheritDoc */
	public boolean isCaseInsensitive() {
		return caseInsensitive;
	}

	/** @inheritDoc */
	public String getFormattedStringValue() {
		/*
		 * For General Criteria Types
		 */
		String formattedString = getStringValue();
		if (!StringUtility.isEmptyString(formattedString)) {
			if (SearchType.BEGINS_WITH.equals(getOperator())) {
				formattedString += "%";
			}
			if (SearchType.CONTAINS.equals(getOperator())) {
				formattedString = "%" + formattedString + "%";
			}
		}
		return formattedString;
	}

	/** @inheritDoc */
	public boolean isNegated() {
		return getNegate();
	}

	/** @inheritDoc */
	public void negate() {
		setNegate(true);
	}

	/** Set negation filter. */
	private void setNegate(boolean negate) {
		this.negate = negate;
	}

	/** Get negation filter. */
	private boolean getNegate() {
		return this.negate;
	}

	/** @return Returns the search criteria. */
	public SearchCriteria getCriteria() {
		return criteria;
	}

	/** @param criteria The search criteria to set. */
	public void setCriteria(SearchCriteria criteria) {
		this.criteria = criteria;
	}
	
	/** @inheritDoc */
	public SearchCriterionType getSearchCriterionType() {
		return searchCriterionType;
	}

	/** @inheritDoc */
	public void setSearchCriterionType(SearchCriterionType searchCriterionType) {
		this.searchCriterionType = searchCriterionType;
	}

	/** Returns the organization. */  
	public Organization getOrganization() {
		return organization; 
	}  
		
	/** Set the organization. */  
	public void setOrganization(Organization organization) {
		this.organization = organization; 
	}	

	
}
