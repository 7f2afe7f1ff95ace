package com.mitebex.apex.model.search;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomValue;

import java.util.List;

/**
 * Custom field search criterion.
 */
public class CustomFieldSearchCriterionImpl extends SearchCriterionImpl {
 
  public static final String SEARCH_FIELD_NAME = "customValueMap";
  
  private String fieldName;
  private SearchType operator;
  private Object value;
  private CustomField customField;
  
  public CustomFieldSearchCriterionImpl() {
    super();
    this.fieldName = CustomFieldSearchCriterionImpl.SEARCH_FIELD_NAME;
    this.setSearchCriterionType(SearchCriterionType.CUSTOM_FIELD);
  }
  
  /**
   * {@inheritDoc}
   */
  public String getSearchFieldName() {
    return this.fieldName;
  }

  /**
   * {@inheritDoc}
   */
  public void setSearchFieldName(String fieldName) {
    this.fieldName = fieldName;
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
    
    // need to remap to the Boolean operator if applicable
    if (this.getOperator().isBoolean()) {
      return this.getOperator().name().toLowerCase();
    } else {
      return this.getValue().toString();
    }
  }
  
  /**
   * Retrieves the custom field.
   */
  public CustomField getCustomField() {
    return this.customField;
  }

  /**
   * Sets the custom field.
   */
  public void setCustomField(CustomField customField) {
    this.customField = customField;
  }
  
  /**
   * Retrieves the custom field id.
   */
  public long getCustomFieldId() {
    return this.getCustomField().getId();
  }

  /**
   * Determines if the custom value field matches the field value of this search criterion.
   */
  public boolean matchesValue(CustomValue customValue) {
  
    SearchType operator = this.getOperator();
    String value = this.getStringValue();
    
    if (operator.isBoolean()) {
    
      // handle Boolean operator matching
      if (customValue == null && operator == SearchType.FALSE) {
        return true;  // if no value, then it must mean a false condition
      } else if (customValue != null && customValue.matchesValue(value, operator)) {
        return true;
      }
      return false;
    } else {
      
      // handle all conditional operator matching
      if (customValue != null && customValue.matchesValue(value, operator)) {
        return true;
      }
      return false;
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean isEmptyCriteria() {
    // determine empty criteria based on all required members.
    if (getCustomField() == null && getSearchFieldName() == null && getOperator() == null) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * {@inheritDoc}
   */
   @Override
   public List<Object> registerMyEquates() {
      boolean searchTypeFlag = SearchType.z;
      List<Object> equates = createEquatesList(new Object[] {
            getSearchFieldName(), getOperator(), getCustomField(), getSearchCriterionType(), getValue()});
      if (searchTypeFlag) {
         TelviRoObject.z = !TelviRoObject.z;
      }
      return equates;
   }

}
