/*
 * A search criterion that holds a nested SearchCriteria group in place of a field, operator and
 * value, which lets groups be nested inside other groups. The field name and operator always read
 * as null, and their setters discard the input. getValue and setValue read and write the wrapped
 * group.
 */
package com.mitebex.apex.model.search;

import java.util.List;

public class SearchCriteriaContainerImpl extends SearchCriterionImpl {

	private SearchCriteria searchCriteria;

	public SearchCriteriaContainerImpl() {
		setSearchCriterionType(SearchCriterionType.CRITERIA_CONTAINER);
	}

	/**
	 * this() runs first so the criterion type is set before a new HibernateSearchCriteriaImpl,
	 * carrying the given combining logic, is attached.
	 */
	public SearchCriteriaContainerImpl(SearchCriteriaLogic searchCriteriaLogic) {
		this();
		SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
		searchCriteria.setSearchCriteriaLogic(searchCriteriaLogic);
		setSearchCriteria(searchCriteria);
	}

	@Override
	public String getSearchFieldName() {
		return null;
	}

	@Override
	public void setSearchFieldName(String searchFieldName) {
	}

	@Override
	public SearchType getOperator() {
		return null;
	}

	@Override
	public void setOperator(SearchType operator) {
	}

	/**
	 * getOperator always returns null here, so this is true only when the argument is null as
	 * well.
	 */
	@Override
	public boolean isOfOperator(SearchType operator) {
		return getOperator() == null ? operator == null : getOperator().equals(operator);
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
	public void setValue(Object value) {
		// The value is cast, so anything that is not a SearchCriteria raises ClassCastException;
		// null is accepted and clears the group.
		setSearchCriteria((SearchCriteria) value);
	}

	@Override
	public String getStringValue() {
		return getSearchCriteria().toString();
	}

	@Override
	public boolean isEmptyCriteria() {
		// The field name is always null here, so emptiness depends only on whether a group is set.
		return (getSearchCriteria() == null && getSearchFieldName() == null);
	}

	/**
	 * The field name and operator are always null, so containers are told apart by their group and
	 * criterion type.
	 */
	public List<Object> registerMyEquates() {
		return createEquatesList(new Object[] { getSearchFieldName(),
				getOperator(), getSearchCriteria(), getSearchCriterionType() });
	}

	public SearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	public void setSearchCriteria(SearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}
}
