/*
 * Holds an array of detailed groups as one object. The no-argument constructor leaves the array
 * null until setGroup is called.
 */
package com.mitebex.apex.web.soap;

public class SoapDetailedGroupList {

	SoapDetailedGroup[] group;

	public SoapDetailedGroupList() {

	}

	public SoapDetailedGroupList(SoapDetailedGroup[] group) {
		this.group = group;
	}

	public SoapDetailedGroup[] getGroup() {
		return this.group;
	}

	public void setGroup(SoapDetailedGroup[] group) {
		this.group = group;
	}
}
