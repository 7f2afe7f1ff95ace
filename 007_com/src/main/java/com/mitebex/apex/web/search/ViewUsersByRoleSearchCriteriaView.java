/*
 * Holds the role, group name and form action for a users-by-role search, with the search field
 * defaulting to FIRST_NAME; it defines no criteria-building methods of its own.
 */
package com.mitebex.apex.web.search;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.foundation.utility.StringUtility;

public class ViewUsersByRoleSearchCriteriaView extends GenericSearchCriteriaView {
	
	private static final String FORM_ACTION_SEARCH = "SEARCH";
	
	/**
	 * Role id kept as the form's string value; no conversion happens here.
	 */
	protected String roleId;
	protected String formAction;
	protected String groupName;

	public ViewUsersByRoleSearchCriteriaView() {
		super();
		this.setFormAction(FORM_ACTION_SEARCH);
		this.setSearchFieldName(PersonSearchFieldName.FIRST_NAME);
	}
	
	public ViewUsersByRoleSearchCriteriaView(Organization inCompany) {
		super(inCompany, PersonSearchFieldName.FIRST_NAME);
		this.setFormAction(FORM_ACTION_SEARCH);
	}

	public String getRoleId() {
		return this.roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}	
	public String getFormAction() {
		return this.formAction;
	}

	public void setFormAction(String formAction) {
		this.formAction = formAction;
	}
	
	public void setActionSearch() {
		this.setFormAction(FORM_ACTION_SEARCH);
	}
	
	
	/**
	 * True when the action is null or "SEARCH"; only a setFormAction call with another string
	 * makes it false.
	 */
	public boolean isSearchAction() {
		if ((this.getFormAction() != null) && !this.getFormAction().equals(FORM_ACTION_SEARCH)) {
			return false;
		} else {
			return true;
		}
	}
	

	public String getGroupName() {
		return this.groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	/**
	 * True unless StringUtility.isEmptyString reports the group name empty.
	 */
	public boolean hasGroupName() {
		return !StringUtility.isEmptyString(this.getGroupName());
	}
	
	
}
