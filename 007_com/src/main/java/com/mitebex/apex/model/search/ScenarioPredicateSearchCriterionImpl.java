/*
 * Holds one predicate test (predicate name, operator and value) and checks a CustomValue against
 * it. setPredicateValue also fills the generic value, so getStringValue and matchesValue see the
 * predicate value. Boolean operators compare by their lower-cased name rather than by the stored
 * value.
 */
package com.mitebex.apex.model.search;

import com.mitebex.apex.model.CustomValue;

import java.util.List;

/**
 * @see SearchCriterion
 */
public class ScenarioPredicateSearchCriterionImpl extends SearchCriterionImpl {
	// ~ Static: Assigned Search Field Name ==================================
	/** Assigned Search Field Name. */
	public static final String SEARCH_FIELD_NAME = "predicates"; 
	/** Assigned Search Field Name. */
	private String fieldName = SEARCH_FIELD_NAME;
	/** Enumerated type of search. */
	private SearchType operator;
	/** Assigned Predicate Name. */
	private String predicateName;
	/** Assigned Predicate Value. */
	private String predicateValue;
	/** Assigned Value. */
	private Object value;
	
	public ScenarioPredicateSearchCriterionImpl() {
		// Tags the criterion so that criteria lookups by SCENARIO_PREDICATE type find it.
		setSearchCriterionType(SearchCriterionType.SCENARIO_PREDICATE);
	}

	@Override
	public String getSearchFieldName() {
		return fieldName;
	}

	@Override
	public void setSearchFieldName(String name) {
		this.fieldName = name;
	}

	@Override
	public SearchType getOperator() {
		return operator;
	}

	@Override
	public void setOperator(SearchType type) {
		this.operator = type;
	}

	@Override
	public boolean isOfOperator(SearchType criterionType) {
		return getOperator().equals(criterionType);
	}
	
	@Override
	public boolean hasDisplayableOperator() {
		return getOperator().isDisplayable();
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object object) {
		this.value = object;
	}

	@Override
	public String getStringValue() {
		// For a boolean operator the value is ignored, e.g. operator FALSE yields "false".
		if (getOperator().isBoolean()) {
			return getOperator().name().toLowerCase();
		} else {
			return getValue().toString();
		}
	}
	
	public String getPredicateName() {
		return predicateName;
	}

	public void setPredicateName(String predicateName) {
		this.predicateName = predicateName;
	}
	
	public String getPredicateValue() {
		return predicateValue;
	}

	public void setPredicateValue(String predicateValue) {
		this.predicateValue = predicateValue;
		// Keeps the generic value in step, so getValue and getStringValue return the predicate
		// value.
		this.value = predicateValue;
	}

	public boolean matchesValue(CustomValue predicateValue) {
		SearchType operatorToCheck = getOperator();
		String stringValueToCheck = getStringValue();
		// A missing predicate value counts as a match only for the FALSE operator. Any other case
		// needs a value whose own check passes.
		if (operatorToCheck.isBoolean()) {
			if (predicateValue == null && operatorToCheck == SearchType.FALSE) {
				return true;
			} else if (predicateValue != null && predicateValue.matchesValue(stringValueToCheck, operatorToCheck)) {
				return true;
			} else {
				return false;
			}
		} else if (predicateValue != null && predicateValue.matchesValue(stringValueToCheck, operatorToCheck)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isEmptyCriteria() {
		// The field name starts as "predicates", so this holds only after it has been set to null.
		if (getSearchFieldName() == null &&
			getOperator() == null) {
			return true;
		}
		return false;
	}

	@Override
	public List<Object> registerMyEquates() {
		// Equality ignores the field name and the generic value.
		return createEquatesList(new Object[] {
				getPredicateName(),
				getOperator(),
				getSearchCriterionType(),
				getPredicateValue()
		});
	}
}
