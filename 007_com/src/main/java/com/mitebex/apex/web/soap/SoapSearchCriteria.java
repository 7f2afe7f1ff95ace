/*
 * Holds one search field, condition and value as raw text. Nothing here interprets the condition
 * or checks the value against the field.
 */
package com.mitebex.apex.web.soap;

/**
 * One criterion of a search: the field, the condition (operator) and the value.
 */
public class SoapSearchCriteria {
	String field;
	String condition;
	String value;

	public SoapSearchCriteria() {
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
