/*
 * Backs a group search form on which the user either lists everything or searches by the rows
 * entered, and builds the SearchCriteria for whichever was chosen. The form action string decides
 * the branch, and both constructors start the form in search mode.
 */
package com.mitebex.apex.web.search;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.CoverageSearchFieldName;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;

public class GroupSearchCriteriaView extends GenericSearchCriteriaView {
	// Constants ********************************************************
	private static final String FORM_ACTION_ALL = "ALL";
	private static final String FORM_ACTION_SEARCH = "SEARCH";

	// Member Variables *************************************************
	protected String formAction;
	private boolean searchSupervisedOnly;

	public GroupSearchCriteriaView() {
		setFormAction(FORM_ACTION_SEARCH);
	}

	// Note, this is a Company!
	public GroupSearchCriteriaView(Organization company) {
		// Hands the company and the coverage NAME field-name set to the parent view.
		super(company, CoverageSearchFieldName.NAME);
		setFormAction(FORM_ACTION_SEARCH);
	}

	public String getFormAction() {
		return formAction;
	}

	public void setFormAction(String formAction) {
		this.formAction = formAction;
	}

	public void setActionSearch() {
		setFormAction(FORM_ACTION_SEARCH);
	}

	public void setActionAll() {
		setFormAction(FORM_ACTION_ALL);
	}

	public boolean isSearchAction() {
		if (getFormAction() != null && !getFormAction().equals(FORM_ACTION_SEARCH))
			return false;
		return true;
	}

	public boolean isAllAction() {
		if (getFormAction() != null && getFormAction().equals(FORM_ACTION_ALL))
			return true;
		return false;
	}

	public boolean isSearchSupervisedOnly() {
		return searchSupervisedOnly;
	}

	public void setSearchSupervisedOnly(boolean searchSupervisedOnly) {
		this.searchSupervisedOnly = searchSupervisedOnly;
	}

	public SearchCriteria getSearchCriteria() {
		// The ALL branch adds no criterion and fixes the logic to ALL. The search branch uses the
		// logic chosen on the form and copies in the entered rows through the parent.
		if (isAllAction()) {
			// Return empty criteria
			SearchCriteria criteria = new HibernateSearchCriteriaImpl();
			criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
			return criteria;
		} else {
			// Add each search criterion
			SearchCriteria criteria = new HibernateSearchCriteriaImpl();
			criteria.setSearchCriteriaLogic(getSearchCriteriaLogic());
			addAllSearchCriteria(criteria, false);
			return criteria;
		}
	}
}
