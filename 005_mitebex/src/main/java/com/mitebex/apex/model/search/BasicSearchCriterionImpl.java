/*
 * A search criterion that pairs a field name, an operator and a value, all freely settable, and
 * tags itself with the BASIC criterion type so that type-based lookups in search criteria find it.
 */
package com.mitebex.apex.model.search;

import java.util.List;

public class BasicSearchCriterionImpl extends SearchCriterionImpl {

	// =========================================================================
	// Fields
	// =========================================================================
	private String searchFieldName;
	private SearchType operator;
	private Object value;
	// =========================================================================
	// Constructor
	// =========================================================================
	public BasicSearchCriterionImpl() {
		// Setting the type here puts it in the equates list and lets getCriterionOfType in
		// HibernateSearchCriteriaImpl match this criterion.
		this.setSearchCriterionType(SearchCriterionType.BASIC);
	}

	// =========================================================================
	// Basic Operations
	// =========================================================================
	@Override
	public String getSearchFieldName() {
		return searchFieldName;
	}

	@Override
	public void setSearchFieldName(String fieldName) {
		this.searchFieldName = fieldName;
	}

	@Override
	public SearchType getOperator() {
		return operator;
	}

	@Override
	public void setOperator(SearchType searchType) {
		this.operator = searchType;
	}

	@Override
	public boolean isOfOperator(SearchType operator) {
		// The operator must be set first; on a fresh instance getOperator returns null and this
		// call throws NullPointerException.
		return this.getOperator().equals(operator);
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String getStringValue()
	{
		// Requires a non-null value; a stored Integer 5 yields "5".
		return this.getValue().toString();
	}

	@Override
	public boolean hasDisplayableOperator()
	{
		return this.getOperator().isDisplayable();
	}

	@Override
	public boolean isEmptyCriteria()
	{
		// Empty only when all three parts are unset; setting just a field name makes it non-empty.
		if ((this.getValue() == null) && 
				(this.getSearchFieldName() == null ) &&
				(this.getOperator() == null ))
		{
				return true;
		}
		return false;
	}
	
	// =========================================================================
	// Foundation Object
	// =========================================================================
	@Override
	public List<Object> registerMyEquates() {
			return createEquatesList(new Object[] { getSearchFieldName(), getOperator(), getValue(), getSearchCriterionType() });
	}
}
