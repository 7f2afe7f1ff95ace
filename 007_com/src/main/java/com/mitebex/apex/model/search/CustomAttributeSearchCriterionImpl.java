package com.mitebex.apex.model.search;

import com.mitebex.apex.attributes.Attribute;

import java.util.List;

/**
 * Custom attribute search criterion.
 */
public class CustomAttributeSearchCriterionImpl extends SearchCriterionImpl {

  public static final String SEARCH_FIELD_NAME = "customAttributes";
 
  private Attribute customAttribute;
  private SearchType operator = SearchType.IN;
  
  public CustomAttributeSearchCriterionImpl() {
    super();
    this.setSearchCriterionType(SearchCriterionType.CUSTOM_ATTRIBUTE);
  }
  
  /**
   * {@inheritDoc}
   */
  public String getSearchFieldName() {
    return CustomAttributeSearchCriterionImpl.SEARCH_FIELD_NAME;
  }

  /**
   * {@inheritDoc}
   * <br />
   * This method performs no operation since the field name for this
   * search criterion is always the same for all instances of the class.
   */
  public void setSearchFieldName(String searchFieldName) {
    // intentionally do nothing
  }

  /**
   * {@inheritDoc}
   */
  public SearchType getOperator() {
    return this.operator;
  }

  /**
   * {@inheritDoc}
   * <br />
   * This method performs no operation since custom attribute search criterion always
   * use the IN operator.
   */
  public void setOperator(SearchType operator) {
    // intentionally do nothing
  }

  /**
   * {@inheritDoc}
   */
  public boolean isOfOperator(SearchType operator) {
    return this.getOperator().equals(operator);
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
  public Object getValue() {
    // need to re-map the general interface method to the specific custom attribute getter
    return this.getCustomAttribute();
  }

  /**
   * {@inheritDoc}
   */
  public void setValue(Object value) {
    // need to re-map the general interface method to the specific custom attribute setter
    this.setCustomAttribute((Attribute) value);
  }
  
  /**
   * {@inheritDoc}
   */
  public String getStringValue() {
    // re-map the general interface method to return the custom attribute name (e.g. the label of this
    // criterion).
    return this.getCustomAttribute().getName();
  }
  
  /**
   * Retrieves the custom attribute.
   */
  public Attribute getCustomAttribute() {
    return this.customAttribute;
  }

  /**
   * Sets the custom attribute.
   */
  public void setCustomAttribute(Attribute customAttribute) {
    this.customAttribute = customAttribute;
  }
  
  /**
   * Retrieves the custom attribute id.
   */
  public long getCustomAttributeId() {
    return this.getCustomAttribute().getId();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isEmptyCriteria() {
    // determine empty criteria based on all required members
    if (this.getCustomAttribute() != null || this.getSearchFieldName() != null) {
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
      return createEquatesList(new Object[] {
            getSearchFieldName(), getOperator(), getCustomAttribute(), getSearchCriterionType()});
   }
}
