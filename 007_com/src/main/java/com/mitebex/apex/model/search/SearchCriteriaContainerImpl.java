package com.mitebex.apex.model.search;

import java.util.List;

/**
 * Criterion that wraps a nested search criteria, so that criteria can be
 * combined with their own logic inside another criteria.
 */
public class SearchCriteriaContainerImpl extends SearchCriterionImpl {

	/** Hold reference to search criteria object. */
	private SearchCriteria searchCriteria;
	
	public SearchCriteriaContainerImpl() {
		setSearchCriterionType(SearchCriterionType.CRITERIA_CONTAINER);
	}
	
	public SearchCriteriaContainerImpl(SearchCriteriaLogic logic) {
		this();
		SearchCriteria criteria = new HibernateSearchCriteriaImpl();
		criteria.setSearchCriteriaLogic(logic);
		setSearchCriteria(criteria);
	}
	
	@Override
	public String getSearchFieldName() {
		return null;
	}

	@Override
	public void setSearchFieldName(String name) {
		// NO-OP since there is no field
	}

	@Override
	public SearchType getOperator() {
		return null;
	}

	@Override
	public void setOperator(SearchType type) {
		// NO-OP since there is no operator
	}
	
	@Override
	public boolean isOfOperator(SearchType criterionType) {
		return getOperator() == null ? criterionType == null : getOperator().equals(criterionType);
	}
	
	@Override
	public boolean hasDisplayableOperator() {
		return getOperator() != null && getOperator().isDisplayable();
	}

	@Override
	public Object getValue() {
		return getSearchCriteria();
	}

	@Override
	public void setValue(Object object) {
		setSearchCriteria((SearchCriteria)object);
	}

	@Override
	public String getStringValue() {
		return getSearchCriteria().toString();
	}

	@Override
	public boolean isEmptyCriteria() {
		if (getSearchCriteria() == null &&
			getSearchFieldName() == null) {
			return true;
		}
		return false;
	}

	@Override
	public List<Object> registerMyEquates() {
		return createEquatesList(new Object[] {
				getSearchFieldName(),
				getOperator(),
				getSearchCriteria(),
				getSearchCriterionType()
		});
	}
	/**
	 * @return the searchCriteria
	 */
	public SearchCriteria getSearchCriteria() {
		return searchCriteria;
	}
	/**
	 * @param searchCriteria the searchCriteria to set
	 */
	public void setSearchCriteria(SearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

}
