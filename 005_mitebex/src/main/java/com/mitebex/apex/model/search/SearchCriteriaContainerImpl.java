/*
 * Wraps a whole nested SearchCriteria as a single criterion of type CRITERIA_CONTAINER. Its value
 * is that nested criteria. Field name and operator are fixed at null and their setters do nothing.
 */
package com.mitebex.apex.model.search;

import java.util.List;

public class SearchCriteriaContainerImpl extends SearchCriterionImpl {


	private SearchCriteria searchCriteria;
	
	public SearchCriteriaContainerImpl() {
		super();
		setSearchCriterionType(SearchCriterionType.CRITERIA_CONTAINER);
	}
	
	public SearchCriteriaContainerImpl(SearchCriteriaLogic searchCriteriaLogic) {
		this();
		
		// Builds the nested criteria as a HibernateSearchCriteriaImpl that holds only the given
		// logic; no members are added here.
		SearchCriteria sc = new HibernateSearchCriteriaImpl();
		sc.setSearchCriteriaLogic(searchCriteriaLogic);
		
		this.setSearchCriteria(sc);
	}
	
	public String getSearchFieldName() {
		return null;
	}

	@Override
	public void setSearchFieldName(String fieldName) {
	}	

	public SearchType getOperator() {
		return null;
	}
	
	public void setOperator(SearchType operator) {		
	}
	
	public boolean isOfOperator(SearchType operator) {
		// The operator here is always null, so this is true only when asked about null.
		return getOperator() == null ? operator == null : getOperator().equals(operator);
	}
	
	public boolean hasDisplayableOperator() {
		return getOperator() != null && getOperator().isDisplayable();
	}
	
	public Object getValue() {		
		return getSearchCriteria();
	}
	
	public void setValue(Object value) {
		// A value that is not a SearchCriteria makes the cast throw ClassCastException.
		setSearchCriteria((SearchCriteria) value);
	}
	
	public String getStringValue() {
		return getSearchCriteria().toString();
	}
	
	@Override
	public boolean isEmptyCriteria() {
		// The field name is always null, so this is true exactly when no nested criteria has been
		// set.
		if (getSearchCriteria() == null && getSearchFieldName() == null) {
			return true;
		}
		return false;
	}
	
	@Override
	public List<Object> registerMyEquates() {
		return createEquatesList(
			getSearchFieldName()
			, getOperator()
			, getSearchCriteria()
			, getSearchCriterionType()
		);
	}

	public SearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	public void setSearchCriteria(SearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

}
