/*
 * A search criterion over the customAttributes field whose value is an Attribute and whose
 * operator is always IN. The field-name and operator setters ignore their input, so
 * getSearchFieldName and getOperator keep returning the fixed name and IN. The generic value
 * accessors forward to the customAttribute field.
 */
package com.mitebex.apex.model.search;

import com.mitebex.apex.attributes.Attribute;

import java.util.List;

public class CustomAttributeSearchCriterionImpl extends SearchCriterionImpl {

	// =========================================================================
	// Statics
	// =========================================================================
	public static final String SEARCH_FIELD_NAME = "customAttributes";

	// =========================================================================
	// Fields
	// =========================================================================
	private Attribute customAttribute;

	// Forced Operator for this criterion type
	private SearchType operator = SearchType.IN;

	// =========================================================================
	// Constructor
	// =========================================================================
	public CustomAttributeSearchCriterionImpl() {
		// Tags the criterion as CUSTOM_ATTRIBUTE, the value getCriterionOfType compares against
		// when grouping criteria by kind.
		this.setSearchCriterionType(SearchCriterionType.CUSTOM_ATTRIBUTE);
	}
	
	// =========================================================================
	// Basic Operation
	// =========================================================================
	@Override
	public String getSearchFieldName() {
		return SEARCH_FIELD_NAME;
	}

	@Override
	public void setSearchFieldName(String fieldName) {
		// Nothing to do here
	}

	@Override
	public SearchType getOperator() {
		return this.operator;
	}

	/**
	 * Accepts and discards whatever operator is passed, so getOperator still returns IN
	 * afterwards.
	 */
	@Override
	public void setOperator(SearchType searchType) {
		// Forced Operator for this criterion type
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
		return this.getCustomAttribute();
	}
	
	@Override
	public void setValue(Object value) {
		// The value must be an Attribute or null; any other object throws ClassCastException at
		// the cast.
		this.setCustomAttribute((Attribute) value);		
	}
	
	@Override
	public String getStringValue()
	{
		// Needs an attribute to be set, since it reads the attribute's name rather than calling
		// toString on it.
		return this.getCustomAttribute().getName();
	}



	// =========================================================================
	// Custom Attribute Mapping 
	// =========================================================================
	/**
	 * @return the customAttribute
	 */
	public Attribute getCustomAttribute() {
		return customAttribute;
	}

	/**
	 * @param customAttribute
	 *            the customAttribute to set
	 */
	public void setCustomAttribute(Attribute customAttribute) {
		this.customAttribute = customAttribute;
	}

	public long getCustomAttributeId() {
		// Likewise needs a non-null attribute, because it reads the id straight from it.
		return this.getCustomAttribute().getId();		
	}
	
	// =========================================================================
	// Foundation Object Functions
	// =========================================================================
	@Override
	public boolean isEmptyCriteria()
	{
		if ((this.getCustomAttribute() == null ) && 
			(this.getSearchFieldName() == null))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public List<Object> registerMyEquates() {
		// The operator and field name are constants here, so only the attribute differs between
		// instances in this list; the criterion type is always CUSTOM_ATTRIBUTE.
		return createEquatesList(new Object[] { getSearchFieldName(), getOperator(), getCustomAttribute(), getSearchCriterionType() });
	}
}
