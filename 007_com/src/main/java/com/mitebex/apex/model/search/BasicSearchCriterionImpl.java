/*
 * Holds the simplest search criterion, a field name, an operator and a value, and marks itself as
 * BASIC when it is built. It counts as empty only when all three are null, and those three plus
 * the criterion type are the members used for equality.
 */
package com.mitebex.apex.model.search;

import java.util.List;

/**
 * All basic information needed to define a search criterion clause
 * is contained in this class.
 */
public class BasicSearchCriterionImpl extends SearchCriterionImpl {

  private String searchFieldName;
  private SearchType operator;
  private Object value;
  
  public BasicSearchCriterionImpl() {
    super();
    this.setSearchCriterionType(SearchCriterionType.BASIC);
  }
  
   /**
   * {@inheritDoc}
   */
  public String getSearchFieldName() {
    return this.searchFieldName;
  }

  /**
   * {@inheritDoc}
   */
  public void setSearchFieldName(String searchFieldName) {
    this.searchFieldName = searchFieldName;
  }

  /**
   * {@inheritDoc}
   */
  public SearchType getOperator() {
    return this.operator;
  }

  /**
   * {@inheritDoc}
   */
  public void setOperator(SearchType operator) {
    this.operator = operator;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isOfOperator(SearchType operator) {
    // Throws NullPointerException if no operator has been set.
    return this.getOperator().equals(operator);
  }

  /**
   * {@inheritDoc}
   */
  public Object getValue() {
    return this.value;
  }

  /**
   * {@inheritDoc}
   */
  public void setValue(Object value) {
    this.value = value;
  }
  
  /**
   * {@inheritDoc}
   */
  public String getStringValue() {
    // Throws NullPointerException while the value is null.
    return this.getValue().toString();
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasDisplayableOperator() {
    return this.getOperator().isDisplayable();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isEmptyCriteria() {
    // determine empty criteria based on all required members.
    if (getValue() != null || getSearchFieldName() != null || getOperator() != null) {
      // One non-null member is enough to make the criterion not empty.
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public List<Object> registerMyEquates() {
    // The criterion type is included, so a basic criterion never equates to another kind of
    // criterion holding the same field, operator and value.
    return createEquatesList(new Object[] {getSearchFieldName(), getOperator(), getValue(), getSearchCriterionType()});
  }
  
}
