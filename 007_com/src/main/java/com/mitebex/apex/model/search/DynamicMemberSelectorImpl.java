package com.mitebex.apex.model.search;

import com.mitebex.apex.TelviRoObject;

import java.util.Collection;
import java.util.List;

/**
 * This object defines how to properly search for
 * persisted objects. This is the top level criteria to be used in a search.
 * This holds all the criteria clauses required to effectively search for an object.
 *
 */
public class DynamicMemberSelectorImpl extends TelviRoObject implements DynamicMemberSelector {

    private long id;
    private SearchCriteria criteria;
    
    /**
     * {@inheritDoc}
     */
    public long getId()  {
        return this.id;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setId(long id) {
        this.id = id;
    }
    
    /**
     * {@inheritDoc}
     */
    public SearchCriteriaLogic getSearchCriteriaLogic() {
        this.ensureValid();
        return this.getCriteria().getSearchCriteriaLogic();
    }

    /**
     * {@inheritDoc}
     */
    public void setSearchCriteriaLogic(SearchCriteriaLogic searchCriteriaLogic) {
        this.ensureValid();
        this.ensureValidParameter(searchCriteriaLogic);
        this.getCriteria().setSearchCriteriaLogic(searchCriteriaLogic);
    }

    /**
     * {@inheritDoc}
     */
    public Collection<SearchCriterion> getSearchCriterion() {
        this.ensureValid();
        return this.getCriteria().getSearchCriterion();
    }
 
    /**
     * {@inheritDoc}
     */
    public SearchCriterion getSearchCriterion(long id) {
    	return this.getCriteria().getSearchCriterion(id);
    }  
    
    /**
     * {@inheritDoc}
     */
    public void setSearchCriterion(Collection<SearchCriterion> searchCriterion) {
        this.ensureValid();
        this.ensureValidParameter(searchCriterion);
        this.getCriteria().setSearchCriterion(searchCriterion);
    }
    
    /**
     * {@inheritDoc}
     */
    public void addSearchCriterion(SearchCriterion criterion) {
        this.getSearchCriterion().add(criterion);
    }
    
    /**
     * {@inheritDoc}
     */
    public void removeSearchCriterion(SearchCriterion criterion) {
        this.getSearchCriterion().remove(criterion);
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
      return this.getCriteria().isEmpty();
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean hasCriterion() {
      return this.getCriteria().hasCriterion();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasDisplayableCriterion() {
      return this.getCriteria().hasDisplayableCriterion();
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean containsCriterionOfType(SearchCriterionType type) {
      return this.getCriteria().containsCriterionOfType(type);
    }
    
    /**
     * {@inheritDoc}
     */
    public Collection<SearchCriterion> getCriterionOfType(SearchCriterionType type) {
      return this.getCriteria().getCriterionOfType(type);
    }
    
    /**
     * {@inheritDoc}
     */
    public Collection<SearchCriterion> getCriterionWithOperator(SearchType operator) {
      return this.getCriteria().getCriterionWithOperator(operator);
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean containsCriterionWithOperator(SearchType operator) {
      return this.getCriteria().containsCriterionWithOperator(operator);
    }
    
    /**
     * {@inheritDoc}
     */
    public void purgeCriterion() {
      this.getCriteria().purgeCriterion();
    }

    /**
     * Gets the criteria associated with this dynamic member selector.
     */
    public SearchCriteria getCriteria() {
        if (this.criteria == null) {
            this.setCriteria(new HibernateSearchCriteriaImpl());
        }
        return this.criteria;
    }

    /**
     * Sets the criteria associated with this dynamic member selector.
     */
    public void setCriteria(SearchCriteria criteria) {
        this.criteria = criteria;
    }
    
    /**
     * Populates the required member list from this object.
     */
    public List<Object> registerRequired() {
        return createRequiredList(new Object [] {this.getCriteria()});
    }

    /**
     * Populates the equates member list from the parent class and then adds
     * the members of this object.
     */
  	@Override
    public List<Object> registerMyEquates() {
    
      List<Object> myEquates = super.registerMyEquates();
      myEquates.addAll(createEquatesList(new Object [] {this.getCriteria()}));
      return myEquates;
    }
}
