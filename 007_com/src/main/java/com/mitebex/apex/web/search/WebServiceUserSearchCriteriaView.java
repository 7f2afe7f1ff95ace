/*
 * Turns the web service user search form into search criteria, keyed by the action string.
 * "SEARCH", or no action, uses the single basic criterion built on USER_ID, and "ALL" adds none.
 * Any other string is treated as a browse character matched against the start of USER_ID.
 */
package com.mitebex.apex.web.search;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.search.WebServiceUserSearchFieldName;

public class WebServiceUserSearchCriteriaView extends GenericSearchCriteriaView {
	
	private static final String FORM_ACTION_ALL = "ALL";
	private static final String FORM_ACTION_SEARCH = "SEARCH";
	
	protected GenericSearchCriterion basicSearchCriterion;
	/**
	 * One of "SEARCH", "ALL" or a browse character; the three is...Action methods classify it.
	 */
	protected String formAction;

	/**
	 * Constructor for the web service user search.. Default field name is USER_ID
	 */
	public WebServiceUserSearchCriteriaView() {
		super();
		this.setFormAction(FORM_ACTION_SEARCH);
		this.setSearchFieldName(WebServiceUserSearchFieldName.USER_ID);
		// Created after the field name is set, since it takes the current field name, USER_ID.
		this.basicSearchCriterion = new GenericSearchCriterion(this.getSearchFieldName());
	}
	
	public WebServiceUserSearchCriteriaView(Organization inCompany) {
		super(inCompany, WebServiceUserSearchFieldName.USER_ID);
		this.setFormAction(FORM_ACTION_SEARCH);
		this.basicSearchCriterion = new GenericSearchCriterion(this.getSearchFieldName());

	}
	
	/**
	 * Gets the basic search criterion..this contains the values from the search page.
	 */
	public GenericSearchCriterion getBasicSearchCriterion() {
		return this.basicSearchCriterion;
	}
	
	public void setBasicSearchCriterion(GenericSearchCriterion basicSearchCriterion) {
		this.basicSearchCriterion = basicSearchCriterion;
	}
	
	public String getFormAction() {
		return this.formAction;
	}
	public void setFormAction(String formAction) {
		this.formAction = formAction;
	}	
	
	public void setActionSearch() {
		this.setFormAction(FORM_ACTION_SEARCH);
	}

	public void setActionAll() {
		this.setFormAction(FORM_ACTION_ALL);
	}
	
	public void setActionCharacter(String character) {
		this.setFormAction(character);
	}
	
	/**
	 * A null action counts as a search.
	 */
	public boolean isSearchAction() {
		if ((this.getFormAction() != null) && !this.getFormAction().equals(FORM_ACTION_SEARCH)) {
			return false;
		}else{
			return true;
		}
	}
	
	public boolean isAllAction() {
		if ( (this.getFormAction() != null) && this.getFormAction().equals(FORM_ACTION_ALL) ){
				return true;
			} else {
				return false;
			}
		}
	
	/**
	 * Anything that is neither null, "SEARCH" nor "ALL", e.g. "j", counts as a character.
	 */
	public boolean isCharacterAction() {
		if ( !this.isAllAction() && !this.isSearchAction() ) {
			return true;
		}else {
			return false;
		}	
	}
	
	/**
	 * In the "ALL" case neither branch runs, so the criteria come back empty with no logic set.
	 * The search branch uses the view's own logic, while the character branch always uses ALL with
	 * a single BEGINS_WITH criterion, so "j" matches user ids beginning with j.
	 */
	@Override
	public SearchCriteria getSearchCriteria(){
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		if (this.isSearchAction()) {
			criteria.setSearchCriteriaLogic(this.getSearchCriteriaLogic());
			this.addSearchCriterion(criteria, this.getBasicSearchCriterion(), false);
		}else if (this.isCharacterAction()) {
			SearchCriterion textCritElement = new BasicSearchCriterionImpl();
			textCritElement.setSearchFieldName(WebServiceUserSearchFieldName.USER_ID.getAccessorName());
			textCritElement.setOperator(SearchType.BEGINS_WITH);
			textCritElement.setValue(this.getFormAction());
			criteria.getSearchCriterion().add(textCritElement);
			criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
		}
		return criteria;
	}
}
