/*
 * Builds a web-service view of a DynamicTeam entirely in the constructor. It collects the name,
 * the description, the search criteria (split into plain and attribute lists, plus the team's
 * search logic name) and the names of the members who are persons. A null team leaves every field
 * at its initializer: name and criteria stay null, the description stays empty, and the user list
 * is an empty wrapper.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchCriterionType;
import com.mitebex.apex.model.search.SearchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class SoapDetailedDynamicTeam {

	private String name;
	/**
	 * Stays empty rather than null when the team has no description.
	 */
	private String description = "";
	private SoapDynamicTeamCriteriaList searchCriteria;
	private SoapUserNameList users = new SoapUserNameList();

	public SoapDetailedDynamicTeam(DynamicTeam team) {
		if (team == null) {
			return;
		}
		this.name = team.getTargetName();
		if (team.getDescription() != null) {
			this.description = team.getDescription();
		}
		Collection<SoapDynamicTeamCriteria> criteriaList = new ArrayList<SoapDynamicTeamCriteria>();
		Collection<SoapDynamicTeamAttribute> attributeList = new ArrayList<SoapDynamicTeamAttribute>();
		// Only BASIC criteria that have an operator are copied here. Custom-field and
		// custom-attribute criteria are gathered by the two loops below.
		for (SearchCriterion criterion : team.getCriterion()) {
			if (criterion.getOperator() != null
					&& criterion.getSearchCriterionType().equals(SearchCriterionType.BASIC)) {
				criteriaList.add(new SoapDynamicTeamCriteria(criterion.getSearchFieldName(),
						criterion.getOperator().toString(), criterion.getStringValue()));
			}
		}
		// Get any CustomField search criterion
		for (CustomField field : team.getOrganization().getCustomFields()) {
			Long customFieldId = field.getId();
			// Checks each custom field of the organization. Fields the team has no criterion for
			// give null and are skipped.
			SearchCriterion teamCustomField = team.getCustomFieldCriterion(customFieldId);
			if (teamCustomField != null) {
				// For TRUE and FALSE operators the operator text is left empty, so the value alone
				// carries the test. Other operators keep their string form.
				if (teamCustomField.getOperator().equals(SearchType.TRUE)
						|| teamCustomField.getOperator().equals(SearchType.FALSE)) {
					criteriaList.add(new SoapDynamicTeamCriteria(field.getName(), "", teamCustomField
							.getStringValue()));

				} else {
					criteriaList.add(new SoapDynamicTeamCriteria(field.getName(), teamCustomField
							.getOperator().toString(), teamCustomField.getStringValue()));

				}
			}
		}

		// Get any custom attribute criterion by checking every custom attribute of the organization
		for (Attribute att : team.getOrganization().getAllCustomAttributes()) {

			SearchCriterion teamCustomAtt = team.getCustomAttributeCriterion(att.getId());
			if (teamCustomAtt != null) {
				// An attribute is reported by its category name and the criterion's formatted
				// value.
				attributeList.add(new SoapDynamicTeamAttribute(att.getCategory().getName(), teamCustomAtt
						.getFormattedStringValue()));
			}

		}
		this.searchCriteria = new SoapDynamicTeamCriteriaList(
				criteriaList.toArray(new SoapDynamicTeamCriteria[] {}),
				attributeList.toArray(new SoapDynamicTeamAttribute[] {}), team.getSearchLogic().getName());
		// Now we want to stick the current members into the list
		SoapUserName userNameList[] = new SoapUserName[team.getMembers().size()];
		// i counts the persons written so far. The array is sized for all members, so non-person
		// members leave unused slots at its end.
		int i = 0;
		for (GroupableRecipient mem : team.getMembers()) {
			if (mem.isPerson()) {
				userNameList[i] = new SoapUserName();
				userNameList[i].setTargetName(mem.getTargetName());
				i++;
			}
		}

		// Trims off the unused slots. For example, 5 members of which 3 are persons give a
		// 3-element array with no nulls.
		this.users.setUser(Arrays.copyOf(userNameList, i));
	}

	/**
	 * @return the searchCriteria
	 */
	public SoapDynamicTeamCriteriaList getSearchCriteria() {
		return searchCriteria;
	}

	/**
	 * @param criterias the criteria to set
	 */
	public void setSearchCriteria(SoapDynamicTeamCriteriaList criterias) {
		this.searchCriteria = criterias;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the users
	 */
	public SoapUserNameList getUsers() {
		return users;
	}

	/**
	 * @param users the users to set
	 */
	public void setUsers(SoapUserNameList users) {
		this.users = users;
	}

}
