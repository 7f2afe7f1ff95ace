/*
 * A UserServiceProvider tied to one Organization that also supports soft deletion and ordering.
 * Deletion is kept in deletedId, where -1 means not deleted; marking the provider deleted copies
 * its own id into that field. Sorting goes by organization name, then organization status, then
 * provider name.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.model.DurableModelObject;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

public class OrgUserServiceProvider extends UserServiceProvider implements DurableModelObject {
	//--------------------------------------
	// Fields
	//--------------------------------------
	private Organization organization;
	private Long deletedId = -1L;
	
	public OrgUserServiceProvider() {
		//no-op
	}
	
	public OrgUserServiceProvider(OrgUserServiceProvider serviceProvider) {
		// Only the superclass constructor copies fields here, so in the copy organization starts
		// as null and deletedId as -1.
		super(serviceProvider);
	}

	//--------------------------------------
	// Get/Set
	//--------------------------------------
	public Organization getOrganization() {
		return organization;
	}
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}
	
	//---------------------------------------------
	// DurableModelObject interface
	//---------------------------------------------
	@Override
	public int compareTo(Object o){
		// The argument must be an OrgUserServiceProvider and both sides need an organization;
		// otherwise the cast or the name lookup throws.
		OrgUserServiceProvider orgRole = (OrgUserServiceProvider) o;
		int comparison = 0;
		comparison = getOrganization().getName().compareTo(orgRole.getOrganization().getName());
		if (comparison == 0) {
			comparison = getOrganization().getStatus().compareTo(orgRole.getOrganization().getStatus());		
		}
		if (comparison == 0) {
			comparison = getName().compareTo(orgRole.getName());
		}
		return comparison;
	}

	@Override
	public List<Object> registerMyEquates() {
		List<Object> myEquates = super.registerMyEquates();
		myEquates.addAll(createEquatesList(new Object[]{getOrganization()}));

		return myEquates;
	}

	@Override
	public boolean getIsDeleted() {
		if (getDeletedId() != -1L) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void setIsDeleted(boolean isDeleted) {
		if (isDeleted) {
			// Example: a provider with id 42 gets deletedId 42, and getIsDeleted then returns
			// true; passing false sets it back to -1.
			setDeletedId(getId());
		} else {
			setDeletedId(-1L);
		}
	}
	
	public Long getDeletedId() {
		return deletedId;
	}

	public void setDeletedId(Long deletedId) {
		this.deletedId = deletedId;
	} 
	
}
