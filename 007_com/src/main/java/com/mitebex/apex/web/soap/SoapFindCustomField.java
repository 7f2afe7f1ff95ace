/*
 * Holds one custom field name and value pair as text. Only the empty constructor exists, so both
 * values arrive through the setters.
 */
package com.mitebex.apex.web.soap;

/**
 * A custom field of a found user: name and value.
 */
public class SoapFindCustomField {
	String name;
	String value;

	public SoapFindCustomField() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
