/*
 * Synchronizes the custom attribute categories of the organization given by getOrgId(). Reads and
 * attaching go through CustomService, while removal, reference-key lookup and the organization's
 * category list go through OrganizationService, so both setters must run before use. Every method
 * that takes a model object first passes it through getRealModelObject, which rejects anything
 * that is not an AttributeCategory by throwing the exception logWrongClass builds.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.attributes.AttributeCategory;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.attributes.CustomAttributeCategoryImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.OrganizationService;

import java.sql.Timestamp;
import java.util.Collection;

public class DataSyncCustomAttributeCategoryServiceImpl extends AbstractDataSynchronizationService implements DataSynchronizationService {
	private CustomService customService;
	private OrganizationService organizationService;
	@Override
	public Object getNewModelObject() {
		CustomAttributeCategory cat = new CustomAttributeCategoryImpl();
		// A new category starts with an empty name rather than null, so generateExternalKey can
		// read the name's length before a real name is set.
		cat.setName("");
		return cat;
	}
	@Override
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		return getCustomService().getAllCustomAttributeCategoryIDsInOrg(orgId);
	}
	@Override
	public Object getModelObjectByID(long id) { return getCustomService().getCustomAttributeCategory(Long.toString(id)); }
	@Override
	public String generateExternalKey(Object modelObject) {
		AttributeCategory cat = getRealModelObject(modelObject);
		String catName = cat.getName();
		Organization org = getOrganizationService().getOrganization(getOrgId());
		String orgName = org.getName();
		// The key is the organization name, a hyphen and the category name, e.g. organization
		// "North" and category "Sales" give "North-Sales", and the capacity equals exactly that
		// length; a null name on either side throws NullPointerException here.
		StringBuilder key = new StringBuilder(orgName.length() + catName.length() + 1);

		key.append(orgName);
		key.append("-");
		key.append(catName);

		return key.toString();

	}
	@Override
	public void attachObject(Object modelObject) { getCustomService().saveOrUpdateCustomAttributeCategory(getRealModelObject(modelObject)); }
	@Override
	public void removeModelObject(Object modelObject) {
		CustomAttributeCategory cat = getRealModelObject(modelObject);
		// Removal is done by the organization service from the organization and category ids, both
		// passed as decimal strings.
		getOrganizationService().removeCustomAttributeCategory(Long.toString(getOrgId()), Long.toString(cat.getId()));
	}
	@Override
	public void saveOrUpdate(Object modelObject) {
		CustomAttributeCategory cat = getRealModelObject(modelObject);
		Organization org = getOrganizationService().getOrganization(getOrgId());
		Collection<CustomAttributeCategory> categories = org.getCustomAttributeCategories();
		// The category is added only if contains (so equals) does not find it, which keeps a
		// repeated save from adding a duplicate; the organization is saved before the category
		// itself.
		if(!categories.contains(cat)) { categories.add(cat); }
		getOrganizationService().saveOrUpdateOrganization(org);
		getCustomService().saveOrUpdateCustomAttributeCategory(cat);
	}
	@Override
	public void setExternalKey(Object modelObject, String externalKey) { getRealModelObject(modelObject).setExternalKey(externalKey); }
	@Override
	public void setExternallyOwned(Object modelObject, boolean externallyOwned) { getRealModelObject(modelObject).setExternallyOwned(externallyOwned); }
	@Override
	public Boolean getExternallyOwned(Object modelObject) { return getRealModelObject(modelObject).isExternallyOwned(); }
	@Override
	public void setLastSyncDate(Object modelObject, Timestamp lastSyncDate) { getRealModelObject(modelObject).setLastSyncDate(lastSyncDate); }
	@Override
	public String getExternalKey(Object modelObject) { return getRealModelObject(modelObject).getExternalKey(); }
	@Override
	public Object getModelObjectByReferenceKey(String referenceKey) {
		return getOrganizationService().getCustomAttributeCategoryByExternalKey(getOrgId(), referenceKey);
	}
	/**
	 * Reports the implementation class, not the CustomAttributeCategory interface.
	 */
	@Override
	public Class getModelObjectClass() { return CustomAttributeCategoryImpl.class; }
	private CustomAttributeCategoryImpl getRealModelObject(Object modelObject) {
		if(modelObject instanceof AttributeCategory) { return (CustomAttributeCategoryImpl) modelObject; }
		throw logWrongClass(modelObject.getClass());
	}
	public CustomService getCustomService() { return customService; }
	public void setCustomService(CustomService customService) { this.customService = customService; }
	public OrganizationService getOrganizationService() { return organizationService; }
	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}
}
