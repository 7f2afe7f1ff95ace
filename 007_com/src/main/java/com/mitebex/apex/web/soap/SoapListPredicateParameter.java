/*
 * Plain holder for a list predicate's name, its any-value flag and its values; before the setters
 * run, name and values are null and anyValue is false.
 */
package com.mitebex.apex.web.soap;

public class SoapListPredicateParameter {

	String name;
	boolean anyValue;
	SoapListPredicateValue[] values;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public SoapListPredicateValue[] getValues() {
		return values;
	}
	public void setValues(SoapListPredicateValue[] values) {
		this.values = values;
	}
	public boolean isAnyValue() {
		return anyValue;
	}
	public void setAnyValue(boolean anyValue) {
		this.anyValue = anyValue;
	}
}
