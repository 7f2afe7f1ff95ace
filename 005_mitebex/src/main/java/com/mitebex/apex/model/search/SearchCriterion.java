/*
 * Contract for a single search condition: a field name, a SearchType operator and a value. It also
 * carries negation and case-insensitivity flags, a SearchCriterionType telling the kinds apart, an
 * Organization and a SearchCriteria reference. getStringValue gives the value as text, and
 * getFormattedStringValue gives that text prepared for the operator. isEmptyCriteria reports
 * whether there is anything to search on.
 */
package com.mitebex.apex.model.search;

import com.mitebex.apex.model.location.Organization;

public interface SearchCriterion {
	
	public long getId();

	public void setId(long id);
	
	public boolean isCaseInsensitive();  
	
	public String getFormattedStringValue();
	
	public boolean isNegated();
	
	public void negate();

	public void setIsCaseInsensitive(boolean caseInsensitive);
	
	public SearchCriterionType getSearchCriterionType();

	public void setSearchCriterionType(SearchCriterionType searchCriterionType);

	public SearchCriteria getCriteria();
	
	public void setCriteria(SearchCriteria criteria);

	public String getSearchFieldName();

	public void setSearchFieldName(String fieldName);

	public SearchType getOperator();
	
	public void setOperator(SearchType operator);
	
	public boolean isOfOperator(SearchType operator);
	
	public boolean hasDisplayableOperator();
	
	public Object getValue();
	
	public void setValue(Object value);
	
	public String getStringValue();

	public Organization getOrganization();

	public void setOrganization(Organization organization);
	
	public boolean isEmptyCriteria();
}
