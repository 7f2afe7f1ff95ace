/*
 * Wraps a SearchCriteria and forwards the search-criteria methods to it; the wrapped object is
 * created as a HibernateSearchCriteriaImpl on first use, and the selector adds only its own id on
 * top. Some forwards first call ensureValid, and the setters also pass their argument to
 * ensureValidParameter, both inherited from TelviRoObject; the rest go straight to the inner
 * criteria. Because getCriteria creates the inner object when it is missing, no forward ever works
 * on a null criteria.
 */
package com.mitebex.apex.model.search;

import com.mitebex.apex.TelviRoObject;

import java.util.Collection;
import java.util.List;

/**
 * Basic implementation of DynamicMemberSelector
 */
public class DynamicMemberSelectorImpl extends TelviRoObject implements
		DynamicMemberSelector {

	// =========================================================================
	// Fields
	// =========================================================================
	private long id;
	/**
	 * Left null until getCriteria first runs; setCriteria(null) also resets it, so the next access
	 * builds a fresh, empty HibernateSearchCriteriaImpl.
	 */
	private SearchCriteria criteria;

	// =========================================================================
	// Dynamic Member Selector Operations
	// =========================================================================
	@Override
	public long getId() {
		return this.id;
	}
	@Override
	public void setId(long id) {
		// This id belongs to the selector; the wrapped criteria keeps its own separate id.
		this.id = id;
	}

	// =========================================================================
	// Search Criteria -- Pass-through 
	// =========================================================================
	@Override
	public SearchCriteriaLogic getSearchCriteriaLogic() {
		this.ensureValid();
		return this.getCriteria().getSearchCriteriaLogic();
	}

	@Override
	public void setSearchCriteriaLogic(SearchCriteriaLogic criteriaLogic) {
		this.ensureValid();
		this.ensureValidParameter(criteriaLogic);
		this.getCriteria().setSearchCriteriaLogic(criteriaLogic);
	}

	@Override
	public Collection<SearchCriterion> getSearchCriterion() {
		this.ensureValid();
		return this.getCriteria().getSearchCriterion();
	}

	@Override
	public SearchCriterion getSearchCriterion(long id)
	{
		return this.getCriteria().getSearchCriterion(id);
	}
	
	@Override
	public void setSearchCriterion(Collection<SearchCriterion> criterion) {
		this.ensureValid();
		this.ensureValidParameter(criterion);
		this.getCriteria().setSearchCriterion(criterion);	
	}

	@Override
	public void addSearchCriterion(SearchCriterion criterion) {
		// Adds through the collection that getSearchCriterion returns; with the default
		// HibernateSearchCriteriaImpl that is its own live set, so the criterion lands in the
		// wrapped criteria.
		this.getSearchCriterion().add(criterion);
		
	}
	@Override
	public void removeSearchCriterion(SearchCriterion criterion) {
		this.getSearchCriterion().remove(criterion);
		
	}
	
	@Override
	public boolean isEmpty() {
		return this.getCriteria().isEmpty();
	}
	
	@Override
	public boolean hasCriterion() {
		return this.getCriteria().hasCriterion();
	}

	@Override
	public boolean hasDisplayableCriterion()
	{ 
		return this.getCriteria().hasDisplayableCriterion();
	}

	@Override
	public boolean containsCriterionOfType(SearchCriterionType searchCriterionType)
	{
		return this.getCriteria().containsCriterionOfType(searchCriterionType);
	}

	@Override
	public Collection<SearchCriterion> getCriterionOfType(SearchCriterionType searchCriterionType)
	{
		return this.getCriteria().getCriterionOfType(searchCriterionType);
	}

	@Override
	public Collection<SearchCriterion> getCriterionWithOperator(SearchType operator)
	{		
		return this.getCriteria().getCriterionWithOperator(operator);
	}
	@Override
	public boolean containsCriterionWithOperator(SearchType operator)
	{
		return this.getCriteria().containsCriterionWithOperator(operator);
	}

	@Override
	public void purgeCriterion()
	{
		this.getCriteria().purgeCriterion();
	}

	// =========================================================================
	// Dynamic Member Selector
	// =========================================================================
	public SearchCriteria getCriteria() {
		if (this.criteria == null)
		{
			// Because creation is lazy, even a read such as isEmpty attaches a new criteria object
			// to this selector.
			this.setCriteria(new HibernateSearchCriteriaImpl());
		}
		return criteria;
	}

	public void setCriteria(SearchCriteria criteria) {
		this.criteria = criteria;
	}

	// =========================================================================
	// Foundation Object Methods
	// =========================================================================
	public List<Object> registerRequired() {
		// Calls getCriteria, so the listed criteria is never null, even for a new selector.
		return createRequiredList(new Object[] { getCriteria() });
	}

	@Override
	public List<Object> registerMyEquates() {
		// Extends the inherited list rather than replacing it, then appends the wrapped criteria.
		List<Object> myEquates = super.registerMyEquates();
		myEquates.addAll( createEquatesList(new Object[] { getCriteria() }));
		return myEquates;
	}
}
