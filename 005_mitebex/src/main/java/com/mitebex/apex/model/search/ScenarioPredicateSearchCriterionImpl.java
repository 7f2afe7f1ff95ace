/*
 * Models one search condition on a named scenario predicate: the predicate's name and value plus a
 * SearchType operator. matchesValue passes the text from getStringValue and the operator to the
 * CustomValue under test. For TRUE and FALSE that text is the operator itself in lower case, and a
 * missing CustomValue matches only FALSE.
 */
package com.mitebex.apex.model.search;

import com.mitebex.apex.model.CustomValue;

import java.util.List;

public class ScenarioPredicateSearchCriterionImpl extends SearchCriterionImpl {
	
	public final static String SEARCH_FIELD_NAME = "predicates";

	/**
	 * Starts as "predicates", so isEmptyCriteria returns true only after this is set to null and
	 * the operator is also null.
	 */
	private String fieldName = SEARCH_FIELD_NAME;
	private SearchType operator;
	private Object value;

	private String predicateName;
	private String predicateValue;
	
	public ScenarioPredicateSearchCriterionImpl() {
		super();
		setSearchCriterionType(SearchCriterionType.SCENARIO_PREDICATE);
	}
	
	public String getSearchFieldName() {
		return fieldName;
	}
	
	public void setSearchFieldName(String searchFieldName) {
		fieldName = searchFieldName;
	}
	
	public SearchType getOperator() {
		return operator;
	}
	
	public void setOperator(SearchType searchType) {
		operator = searchType;
	}
	
	public boolean isOfOperator(SearchType operator) {
		return getOperator().equals(operator);
	}
	
	public boolean hasDisplayableOperator() {
		return getOperator().isDisplayable();
	}
	
	public Object getValue() {
		return value;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	/**
	 * TRUE yields "true" and FALSE yields "false"; any other operator uses the value's own
	 * toString.
	 */
	public String getStringValue() {
		if (getOperator().isBoolean()) {
			return getOperator().name().toLowerCase();
		} else {
			return getValue().toString();
		}
	}

	public String getPredicateName() {
		return predicateName;
	}
	
	public void setPredicateName(String predicateName) {
		this.predicateName = predicateName;
	}
	
	public String getPredicateValue() {
		return predicateValue;
	}

	public void setPredicateValue(String predicateValue) {
		this.predicateValue = predicateValue;
		// Copied into value so that, for non-boolean operators, getStringValue returns the
		// predicate value.
		this.value = predicateValue;
	}

	public boolean matchesValue(CustomValue searchData) {
		
		SearchType searchType = this.getOperator();
		String searchValue = this.getStringValue();
		
		if (searchType.isBoolean()) {			
			// With operator FALSE and no CustomValue the result is true; with TRUE and no
			// CustomValue it is false.
			if ((searchData == null) && (searchType == SearchType.FALSE)) {
				return true;
			} else if ((searchData != null) && searchData.matchesValue(searchValue, searchType)) {
				return true;
			} else {
				return false;
			}
		} else {
			if (searchData != null && searchData.matchesValue(searchValue, searchType)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	public boolean isEmptyCriteria() {
		if (getSearchFieldName() == null && getOperator() == null) {
			return true;
		}
		return false;
	}
	
	public List<Object> registerMyEquates() {
		
		return createEquatesList(
			getPredicateName()
			, getOperator()
			, getSearchCriterionType()
			, getPredicateValue()
		);
	}	
}
