/*
 * Holds one field, condition and value triple of a dynamic team search as raw text. Nothing here
 * checks that the condition is a known operator or that the value suits the field. The empty
 * constructor leaves all three null until the setters run.
 */
package com.mitebex.apex.web.soap;

/**
 * One search criterion of a dynamic team: field, condition (operator) and value.
 */
public class SoapDynamicTeamCriteria {
	String field;
	String condition;
	String value;

	public SoapDynamicTeamCriteria() {
	}

	public SoapDynamicTeamCriteria(String field, String condition, String value) {
		this.field = field;
		this.condition = condition;
		this.value = value;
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
