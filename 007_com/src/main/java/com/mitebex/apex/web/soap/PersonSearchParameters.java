/*
 * Holds the criteria for a person search, namely a target name and arrays of attributes and custom
 * fields, each set and read through plain accessors.
 */
package com.mitebex.apex.web.soap;

public class PersonSearchParameters { 
	
	String targetName;
	SoapAttribute[] attribute;
	SoapCustomField[] customField;
	
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	
	public String getTargetName() {
		return targetName;
	}
	
	public void setAttribute(SoapAttribute[] attribute) {
		this.attribute = attribute;
	}
	
	public SoapAttribute[] getAttribute() {
		return attribute;
	}
	
	public SoapCustomField[] getCustomField() {
		return customField;
	}
	
	public void setCustomField(SoapCustomField[] customField) {
		this.customField = customField;
	}
}
