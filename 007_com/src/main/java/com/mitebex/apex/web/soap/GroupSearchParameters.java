/*
 * Holds three optional text filters, group name, description and member, each null until its
 * setter runs. The class applies none of them itself; it only carries the values to the search.
 */
package com.mitebex.apex.web.soap;

/**
 * Search parameters of FindGroups. Empty fields are ignored; with no field set, all groups of
 * the company are found.
 */
public class GroupSearchParameters {
	String groupName;
	String description;
	String member;

	public GroupSearchParameters() {
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}
}
