package com.mitebex.apex.model.search;

import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomValue;

import java.util.List;

/**
 * Criterion on a custom field. The field name defaults to "customValueMap" but may be overridden,
 * and operator and value are free.
 */
public class CustomFieldSearchCriterionImpl extends SearchCriterionImpl {

	// =========================================================================
	// Statics
	// =========================================================================
	public static final String SEARCH_FIELD_NAME = "customValueMap";
	
	// =========================================================================
	// Fields
	// =========================================================================
	private CustomField customField;

	// Defaults to CustomValue map
	private String fieldName = SEARCH_FIELD_NAME;
	private SearchType operator;
	private Object value;
	// =========================================================================
	// Constructor
	// =========================================================================
	public CustomFieldSearchCriterionImpl() {
		this.setSearchCriterionType(SearchCriterionType.CUSTOM_FIELD);
	}

	// =========================================================================
	// Basic Operations
	// =========================================================================
	@Override
	public String getSearchFieldName() {
		return fieldName;
	}

	@Override
	public void setSearchFieldName(String fieldName) {
		this.fieldName = fieldName;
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
		return this.getOperator().equals(operator);
	}

	@Override
	public boolean hasDisplayableOperator()
	{
		return this.getOperator().isDisplayable();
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
		// For a boolean operator the stored value is not read. The operator name is used instead,
		// so FALSE gives "false".
		if (this.getOperator().isBoolean())
		{
			return this.getOperator().name().toLowerCase();
		} else 
		{
			return this.getValue().toString();
		}
	}

	
	// =========================================================================
	// Custom Field Mapping Utilities
	// =========================================================================
	public CustomField getCustomField() {
		return customField;
	}

	public void setCustomField(CustomField customField) {
		this.customField = customField;
	}

	
	/**
	 * Returns the id of the associated CustomField
	 * 
	 * @return the CustomField id
	 */
	public long getCustomFieldId() {
		return this.getCustomField().getId();
	}
	
	/**
	 * Returns true if the given CustomValue value matches the specified search
	 * critera.
	 * 
	 * @param customValue
	 * @return true if the value matches
	 */
	public boolean matchesValue(CustomValue customValue) {
		// The operator must be set, or isBoolean below throws.
		SearchType operator = this.getOperator();
		// Computed before any null check. For a non-boolean operator, a null stored value throws
		// here even when customValue is null.
		String searchValue = this.getStringValue();

		// A missing value counts as false, so FALSE matches fields that were never set. Every
		// other boolean operator needs a value.
		if (operator.isBoolean()) {
			// Special handling for boolean operators
			
			// If the value is null and we are looking for a false the value "matches"
			if ((customValue == null) && (operator == SearchType.FALSE)) {
				return true;
			} else if (customValue != null && customValue.matchesValue(searchValue, operator)) {
				// Otherwise, if there is a value and it passes the boolean operator
				return true;
			}
			// else
			return false;
		}
		
		// For a non-boolean operator, a missing value never matches.
		if (customValue != null && customValue.matchesValue(searchValue, operator)) {
			return true;
		}
		// else
		return false;

	}

	// =========================================================================
	// Foundation Object
	// =========================================================================
	@Override
	public boolean isEmptyCriteria()
	{
		// fieldName starts as SEARCH_FIELD_NAME, so this can be true only after
		// setSearchFieldName(null).
		if ((this.getCustomField() == null ) && 
			(this.getSearchFieldName() == null) &&
			(this.getOperator() == null ))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public List<Object> registerMyEquates() {
		// Unlike the other criteria, equality here covers both the custom field and the value.
		return createEquatesList(new Object[] { getSearchFieldName(), getOperator(), getCustomField(), getSearchCriterionType(), getValue() });
	}
}
