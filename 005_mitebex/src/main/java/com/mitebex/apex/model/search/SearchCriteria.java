/*
 * Contract for a group of SearchCriterion members held under a SearchCriteriaLogic and carrying
 * its own id. Callers add, remove or replace members, fetch one by id, and filter them by operator
 * or by SearchCriterionType; the remaining methods report whether any member exists or can be
 * displayed.
 */
package com.mitebex.apex.model.search;

import java.util.Collection;

public interface SearchCriteria {
	
	public long getId();

	public void setId(long id);
	
	public SearchCriteriaLogic getSearchCriteriaLogic();
	
	public void setSearchCriteriaLogic(SearchCriteriaLogic searchCriteriaLogic);
	
	public Collection<SearchCriterion> getSearchCriterion();
	
	public SearchCriterion getSearchCriterion(long criterionId);

	public void setSearchCriterion(Collection<SearchCriterion> searchCriterion);
	
	public void addSearchCriterion(SearchCriterion searchCriterion);
	
	public void removeSearchCriterion(SearchCriterion searchCriterion);
	
	public boolean containsCriterionWithOperator(SearchType operator);
	
	public Collection<SearchCriterion> getCriterionWithOperator(SearchType operator);
	
	public boolean containsCriterionOfType(SearchCriterionType criterionType);
	
	public Collection<SearchCriterion> getCriterionOfType(SearchCriterionType criterionType);
	
	public void purgeCriterion();
	
	public boolean hasDisplayableCriterion();
	
	public boolean hasCriterion();

	boolean isEmpty();

}
