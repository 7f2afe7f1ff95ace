/*
 * Holds one search row as plain strings (field name, operator, value) for a form, built from
 * either a basic or a custom-field criterion and turned back into a SearchCriterion through
 * getBasicCriterion or updateCriterion. A custom field is written into the field name as the
 * prefix, the field id, the separator and the field type, and getFieldType and getCustomFieldId
 * read that back. The searchFieldName, set by every constructor but the empty one, maps field
 * names to accessor names. It must be set before getBasicFieldName or updateCriterion is used on a
 * basic field.
 */
package com.mitebex.apex.web.search;

import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.CustomFieldSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.model.search.SearchFieldName;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.utility.StringUtility;

public class GenericSearchCriterion {
	
	/**
	 * Separates the custom field id from its type in the encoded field name; getCustomFieldId
	 * stops reading the id at the first occurrence.
	 */
	public static final String CUSTOM_NAME_SEPARATOR = ":::";
	public static final String CUSTOM_NAME_PREFIX = "custom_";
	
	private SearchFieldName searchFieldName;
	
	private String fieldName;
	private String operator;
	private String value;
	
	public GenericSearchCriterion() {
	}
	
	public GenericSearchCriterion(SearchFieldName searchFieldName) {
		setSearchFieldName(searchFieldName);
	}
	
	public GenericSearchCriterion(SearchFieldName searchFieldName, BasicSearchCriterionImpl basicSearchCriterion) {
		setSearchFieldName(searchFieldName);
		setFieldName(searchFieldName.enumOf(basicSearchCriterion.getSearchFieldName()).getName());
		setOperator(basicSearchCriterion.getOperator().getName());
		setValue(basicSearchCriterion.getStringValue());
	}
	
	public GenericSearchCriterion(SearchFieldName searchFieldName, CustomFieldSearchCriterionImpl customFieldSearchCriterion) {
		setSearchFieldName(searchFieldName);
		// For a custom field with id 42 and type TEXT this yields "custom_42:::TEXT".
		setFieldName(CUSTOM_NAME_PREFIX + customFieldSearchCriterion.getCustomFieldId() + CUSTOM_NAME_SEPARATOR + customFieldSearchCriterion.getCustomField().getType());
		setOperator(customFieldSearchCriterion.getOperator().getName());
		setValue(customFieldSearchCriterion.getStringValue());
	}
	
	public SearchFieldName getSearchFieldName() {
		return searchFieldName;
	}
	public void setSearchFieldName(SearchFieldName searchFieldName) {
		this.searchFieldName = searchFieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public SearchCriterionType getFieldType() {
		// Search for the "magic phrase"
		if (getFieldName().startsWith(CUSTOM_NAME_PREFIX))
			return SearchCriterionType.CUSTOM_FIELD;
		return SearchCriterionType.BASIC;
	}
	
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public String getValue() {
		// For boolean types, we return the operator instead (in place of the value)
		if (getSearchType() != null && getSearchType().isBoolean())
			return getOperator();
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public SearchType getSearchType() {
		if (getOperator() == null)
			return null;
		return SearchType.valueOf(getOperator());
	}
	public boolean hasValidCriterion() {
		// A field name of "NONE" counts as no selection, just like null or empty. Because getValue
		// returns the operator for boolean search types, such a criterion passes the value check
		// whenever its operator is set.
		if (getFieldName() == null || getFieldName().equals("NONE") || StringUtility.isEmptyString(getFieldName()))
			return false;
		if (StringUtility.isEmptyString(getOperator()))
			return false;
		if (StringUtility.isEmptyString(getValue()))
			return false;
		// Passed all the tests, it's a valid configuration
		return true;
	}
	public SearchCriterion getBasicCriterion() {
		return getBasicCriterion(new BasicSearchCriterionImpl());
	}
	public SearchCriterion getBasicCriterion(BasicSearchCriterionImpl basicSearchCriterion) {
		basicSearchCriterion.setSearchFieldName(getBasicFieldName());
		return updateCriterion(basicSearchCriterion);
	}
	/**
	 * Only basic criteria get their field name rewritten here; a custom-field criterion keeps
	 * whatever field name it already carries, and only its operator and value are replaced.
	 */
	public SearchCriterion updateCriterion(SearchCriterion basicSearchCriterion) {
		if (getFieldType() == SearchCriterionType.BASIC)
			basicSearchCriterion.setSearchFieldName(getBasicFieldName());
		basicSearchCriterion.setOperator(SearchType.valueOf(getOperator()));
		basicSearchCriterion.setValue(getValue());		
		return basicSearchCriterion;
	}
	/**
	 * 
	 * @return String corresponding to an element in the SearchFieldName
	 */
	public String getBasicFieldName() {
		return getSearchFieldName().enumOf(getFieldName()).getAccessorName();
	}
	/**
	 * Worked example: in "custom_42:::TEXT" the separator starts at index 9, so the substring from
	 * 7 to 9 gives "42". Without a separator the whole rest after the prefix is parsed, and a name
	 * without the prefix is parsed whole; Long.parseLong throws NumberFormatException on anything
	 * non-numeric.
	 */
	public long getCustomFieldId() {
		String fieldName = getFieldName();
		if (fieldName.startsWith(CUSTOM_NAME_PREFIX)) {
			int endingIndex = fieldName.indexOf(CUSTOM_NAME_SEPARATOR);
			if (endingIndex == -1)
				endingIndex = fieldName.length();
			fieldName = fieldName.substring(CUSTOM_NAME_PREFIX.length(), endingIndex);
		}
		return Long.parseLong(fieldName);
	}
}
