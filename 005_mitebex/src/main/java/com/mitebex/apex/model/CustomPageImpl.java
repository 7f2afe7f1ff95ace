/*
 * Holds a custom page definition: name, description and URL with length checks, a page type set to
 * GENERIC by both constructors, an organization and a set of role groups. Role membership is
 * edited in place on the set from getRoles, which is created on first use; selection and removal
 * match groups by the decimal string of their id.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.location.Organization;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CustomPageImpl extends TelviRoModelObject implements CustomPage {
		
	private long id;
	private Organization organization;
	private String name;
	private String description;
	private CustomPageType type;
	private String pageUrl;
	private Set<AdministrativeGroup> roles;

	public CustomPageImpl() {
		// create new page with default GENERIC page type
		this.setType(CustomPageType.GENERIC);
	}

	public CustomPageImpl(Organization org) {
		// create new page with default GENERIC page type
		this.setOrganization(org);
		this.setType(CustomPageType.GENERIC);
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public void setName(String name) {
		checkLength("Name", name, null, 100);
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		checkLength("Description", description, null, 200);
		this.description = description;
	}

    public String getPageType() {
		// Returns the constant name, such as "GENERIC", which setPageType accepts back.
		return (this.getType() == null) ? null : this.getType().getName();
	}

	public void setPageType(String type) {
		// valueOf needs the exact constant name: "generic" throws IllegalArgumentException and
		// null throws NullPointerException.
		this.setType(CustomPageType.valueOf(type));
	}

	public CustomPageType getType() {
		return type;
	}

	public void setType(CustomPageType type) {
		this.type = type;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		checkLength("Page URL", pageUrl, null, 250);
		this.pageUrl = pageUrl;
	}

	public Set<AdministrativeGroup> getRoles() {
		if (this.roles == null)
			this.roles = new HashSet<AdministrativeGroup>();
		return roles;
	}

	public void setRoles(Set<AdministrativeGroup> roles) {
		this.roles = roles;
	}

	public void assignRoles(Set<AdministrativeGroup> selectedRoles) {
		// The current set is emptied and refilled, so any set already obtained from getRoles sees
		// the new members.
		this.getRoles().clear();
		this.getRoles().addAll(selectedRoles);
	}

	/*
	 * Page in new state if id is 0. @see
	 * com.mitebex.apex.model.CustomPage#isNew()
	 */
	public boolean isNew() {
		return (getId() == 0) ? true : false;
	}

	public List<Object> registerMyEquates() {
		// Both this list and the required list use name, URL and organization; description, type
		// and roles take no part.
		return createEquatesList(new Object[] { getName(), getPageUrl(), getOrganization() });
	}
    
	public List<Object> registerRequired() {
		return createRequiredList(new Object[] { getName(), getPageUrl(), getOrganization() });
	}

	public Collection<AdministrativeGroup> removeRoles(
			Collection<String> selectedIds) {

		// Removing through the iterator avoids a ConcurrentModificationException while walking the
		// set. Ids match as text, so "7" removes the group with id 7 but "07" removes nothing; the
		// live set is returned.
		for (Iterator<AdministrativeGroup> groupIt = this.getRoles().iterator(); groupIt
				.hasNext();) {
			AdministrativeGroup group = groupIt.next();
			if (selectedIds.contains(Long.toString(group.getId()))) {
				groupIt.remove();
			}
		}
		return this.getRoles();
	}

	public void selectRoles(Collection<AdministrativeGroup> orgRoles, Collection<String> selectedRoleIds) {
		// Matching groups are added to the existing roles; roles already present are not removed
		// first.
		for(AdministrativeGroup group: orgRoles) {
			if (selectedRoleIds.contains(Long.toString(group.getId()))) {
				this.getRoles().add(group);
			}
		}
	}
}
