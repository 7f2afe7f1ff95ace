/*
 * Mirrors one PredicateValue as a name, the operator as text and a value for the response. The
 * empty constructor leaves all three null for binding.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.PredicateValue;

/**
 * A text predicate of a subscription: name, operator and value.
 */
public class SoapTextPredicate {
	String name;
	String operator;
	String value;

	public SoapTextPredicate() {
	}


	public SoapTextPredicate(PredicateValue predicateValue) {
		this.name = predicateValue.getPredicateName();
		// A missing operator type stays null instead of throwing on toString; otherwise its
		// toString form is sent.
		this.operator = predicateValue.getOperatorType() == null ? null : predicateValue.getOperatorType().toString();
		this.value = predicateValue.getValue();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
