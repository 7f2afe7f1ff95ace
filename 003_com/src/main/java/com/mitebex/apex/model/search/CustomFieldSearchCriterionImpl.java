package com.mitebex.apex.model.search;

import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomValue;

import java.util.List;

/**
 * Apex Operations Console search criterion for a custom field - this will be associated to
 * {@code SearchCriteria}.
 *
 */
public class CustomFieldSearchCriterionImpl extends SearchCriterionImpl {

  private static final String SEARCH_FIELD_NAME = decode("");

  private SearchType operator;
  private Object value;
  private String fieldName = SEARCH_FIELD_NAME;
  private CustomField customField;

  public CustomFieldSearchCriterionImpl() {
    setSearchCriterionType(SearchCriterionType.CUSTOM_FIELD);
  }

  /**
   * Restores a string stored in encoded form.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 121;
          break;
        case 1:
          key = 23;
          break;
        case 2:
          key = 122;
          break;
        case 3:
          key = 47;
          break;
        default:
          key = 124;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /** {@inheritDoc} */
  @Override
  public String getSearchFieldName() {
    return fieldName;
  }

  /** {@inheritDoc} */
  @Override
  public void setSearchFieldName(String searchFieldName) {
    this.fieldName = searchFieldName;
  }

  /** {@inheritDoc} */
  @Override
  public SearchType getOperator() {
    return operator;
  }

  /** {@inheritDoc} */
  @Override
  public void setOperator(SearchType operator) {
    this.operator = operator;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isOfOperator(SearchType t) {
    return getOperator().equals(t);
  }

  /** {@inheritDoc} */
  @Override
  public boolean hasDisplayableOperator() {
    return getOperator().isDisplayable();
  }

  /** {@inheritDoc} */
  @Override
  public Object getValue() {
    return value;
  }

  /** {@inheritDoc} */
  @Override
  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public String getStringValue() {
    if (getOperator().isBoolean()) {
      return getOperator().name().toLowerCase();
    }
    else {
      return getValue().toString();
    }
  }

  public CustomField getCustomField() {
    return customField;
  }

  public void setCustomField(CustomField customField) {
    this.customField = customField;
  }

  public long getCustomFieldId() {
    return getCustomField().getId();
  }

  /**
   * Determines if this CustomFieldSearchCriterion matches the specified custom
   * value. The criterion matches if and only if both the operator and the value
   * are a match.
   *
   * @param customFieldValue The value to be tested.
   *
   * @return true if there is a match, false otherwise.
   */
  public boolean matchesValue(CustomValue customFieldValue) {
    SearchType type = getOperator();
    String value = getStringValue();

    if (type.isBoolean()) {
      if (customFieldValue == null) {
        if (type == SearchType.FALSE) {
          return true;
        }
        else {
          return false;
        }
      }
    }
    else if (customFieldValue == null) {
      return false;
    }

    return customFieldValue.matchesValue(value, type);
  }

  @Override
  public boolean isEmptyCriteria() {
    return getCustomField() == null && getSearchFieldName() == null && getOperator() == null;
  }

  public List<Object> registerMyEquates() {
    return createEquatesList(new Object[] { getSearchFieldName(), getOperator(), getCustomField(),
        getSearchCriterionType(), getValue() });
  }
}
