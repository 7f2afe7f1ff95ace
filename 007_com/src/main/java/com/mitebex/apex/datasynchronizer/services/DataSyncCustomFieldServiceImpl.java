/*
 * Synchronizes the current organization's custom fields. New fields are created bound to the
 * organization from getOrgId(), saving links the field into that organization's field list before
 * persisting it, and the generated external key combines organization and field names. Every
 * method taking a model object casts it through getRealModelObject, which accepts only
 * CustomFieldImpl and otherwise throws what logWrongClass builds.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomFieldImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.OrganizationService;

import java.sql.Timestamp;
import java.util.Collection;

public class DataSyncCustomFieldServiceImpl extends AbstractDataSynchronizationService implements DataSynchronizationService {
	private CustomService customService;
	private OrganizationService organizationService;
	@Override
	public Object getNewModelObject() {
		CustomField customField = new CustomFieldImpl();
		// An empty name rather than null lets generateExternalKey read the name's length before a
		// real name is assigned.
		customField.setName("");
		customField.setOrganization(getOrganizationService().getOrganization(getOrgId()));
		return customField;
	}
	@Override
	public void removeModelObject(Object modelObject) {
		CustomField customField = getRealModelObject(modelObject);
		// Removal goes through the organization service with organization and field ids as decimal
		// strings.
		getOrganizationService().removeCustomField(Long.toString(getOrgId()), Long.toString(customField.getId()));
	}
	@Override
	public void saveOrUpdate(Object modelObject) {
		CustomField customField = getRealModelObject(modelObject);
		Organization org = getOrganizationService().getOrganization(getOrgId());
		Collection<CustomField>fields = org.getCustomFields();
		// contains relies on the field's equals, so a field already in the list is not added
		// twice; the organization is saved first, then the field through CustomService.
		if(!fields.contains(customField)) { fields.add(customField); }
		getOrganizationService().saveOrUpdateOrganization(org);
		getCustomService().saveOrUpdateCustomField(customField);
	}
	@Override
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		return getCustomService().getAllCustomFieldIDsInOrg(orgId);
	}
	@Override
	public Object getModelObjectByID(long id) { return getCustomService().getCustomField(Long.toString(id)); }
	@Override
	public String generateExternalKey(Object modelObject) {
		CustomField cf = getRealModelObject(modelObject);
		Organization org = getOrganizationService().getOrganization(getOrgId());
		String orgName = org.getName();
		String cfName = cf.getName();
		// The key is organization name, hyphen, field name, e.g. "North" and "Region" give
		// "North-Region", with capacity sized to exactly that length; a null name on either side
		// throws NullPointerException.
		StringBuilder key = new StringBuilder(orgName.length() + cfName.length() + 1);

		key.append(orgName);
		key.append("-");
		key.append(cfName);

		return key.toString();
	}
	@Override
	public void attachObject(Object modelObject) { getCustomService().saveOrUpdateCustomField(getRealModelObject(modelObject)); }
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
		return getOrganizationService().getCustomFieldByExternalKey(getOrgId(), referenceKey);
	}
	@Override
	public Class getModelObjectClass() { return CustomField.class; }
	private CustomFieldImpl getRealModelObject(Object modelObject) {
		if (modelObject instanceof CustomFieldImpl) { return (CustomFieldImpl) modelObject; }
		throw logWrongClass(modelObject.getClass());
	}

	public CustomService getCustomService() { return customService; }
	public void setCustomService(CustomService customService) { this.customService = customService; }
	public OrganizationService getOrganizationService() { return organizationService; }
	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}
	/**
	 * Resolves companyId to an organization and passes the name, customFieldId and that
	 * organization to CustomService, which decides whether the name is taken.
	 */
	public boolean checkIfCustomFieldNameExists(String name,Long customFieldId,long companyId) {
		return getCustomService().checkIfCustomFieldNameExists(name,customFieldId,getOrganizationService().getOrganization(companyId));
	}
}
