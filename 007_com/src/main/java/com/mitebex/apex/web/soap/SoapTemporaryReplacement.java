/*
 * Holds a temporary replacement entirely as text, including the identifier and both dates, filled
 * only through setters. No date format is parsed or checked here.
 */
package com.mitebex.apex.web.soap;

/**
 * A temporary replacement of a user: identifier, replacing user, period and the group it is
 * limited to, or all groups.
 */
public class SoapTemporaryReplacement {
	String identifier;
	String replacementUser;
	String startDate;
	String endDate;
	String group;
	/**
	 * Boxed, so null is distinct from false. group and allGroups are stored independently, and
	 * nothing here checks that only one of them is used.
	 */
	Boolean allGroups;

	public SoapTemporaryReplacement() {
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getReplacementUser() {
		return replacementUser;
	}

	public void setReplacementUser(String replacementUser) {
		this.replacementUser = replacementUser;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public Boolean getAllGroups() {
		return allGroups;
	}

	public void setAllGroups(Boolean allGroups) {
		this.allGroups = allGroups;
	}
}
