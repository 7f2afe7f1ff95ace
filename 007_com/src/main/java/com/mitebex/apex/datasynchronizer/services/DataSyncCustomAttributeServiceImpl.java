/*
 * Synchronizes custom attributes: reads, saves and removal go through CustomService, and only the
 * reference-key lookup uses OrganizationService with the current getOrgId(). An attribute's
 * generated external key is its canonical name. Each method taking a model object casts it via
 * getRealObject, which accepts only AttributeImpl and otherwise throws what logWrongClass builds.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.AttributeImpl;
import com.mitebex.apex.exceptions.TelviRoChildrenExistForEntityException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.OrganizationService;

import java.sql.Timestamp;
import java.util.Collection;

public class DataSyncCustomAttributeServiceImpl extends AbstractDataSynchronizationService implements DataSynchronizationService{
	private OrganizationService organizationService;
	private CustomService customService;
	@Override
	public Object getNewModelObject() { return new AttributeImpl(); }
	@Override
	public void removeModelObject(Object modelObject) {
		// The removal call returns the persons that reference the attribute. If there are any, an
		// TelviRoChildrenExistForEntityException is thrown naming them, e.g. "Attribute: X is
		// referenced by A, B.".
		Attribute attr = getRealObject(modelObject);
		// The attribute's category id is sent as a decimal string, so the attribute must have a
		// category; a null category fails with NullPointerException before the service is called.
		Collection<Person> references = getCustomService().removeCustomAttribute(Long.toString(attr.getCategory().getId()), attr);
		if(references.size() != 0) {
			StringBuilder sb = new StringBuilder(300);
			sb.append("Attribute: ");
			sb.append(attr.getCanonicalName());
			sb.append(" is referenced by ");
			// addComma is false only for the first person, so the separator is written before
			// every name except the first.
			boolean addComma = false;
			for(Person p : references) {
				if(!addComma) { addComma = true; }
				else { sb.append(", "); }
				sb.append(p.getDisplayName());
			}
			sb.append(".");
			// Any returned reference turns the removal into an exception for the caller; an empty
			// collection returns normally.
			throw (new TelviRoChildrenExistForEntityException(sb.toString()));
		}
	}
	@Override
	public void saveOrUpdate(Object modelObject) {
		Attribute attr = getRealObject(modelObject);
		// Saving and attaching use the same CustomService call, so both persist the attribute the
		// same way.
		getCustomService().saveOrUpdateCustomAttribute(attr);
	}
	@Override
	public void setExternalKey(Object modelObject, String externalKey) { getRealObject(modelObject).setExternalKey(externalKey); }
	@Override
	public void setExternallyOwned(Object modelObject, boolean externallyOwned) { getRealObject(modelObject).setExternallyOwned(externallyOwned); }
	@Override
	public Boolean getExternallyOwned(Object modelObject) { return getRealObject(modelObject).isExternallyOwned(); }
	@Override
	public void setLastSyncDate(Object modelObject, Timestamp lastSyncDate) { getRealObject(modelObject).setLastSyncDate(lastSyncDate); }
	@Override
	public String getExternalKey(Object modelObject) { return getRealObject(modelObject).getExternalKey(); }
	@Override
	public String generateExternalKey(Object modelObject) { return getRealObject(modelObject).getCanonicalName(); }
	@Override
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		return getCustomService().getAllCustomAttributeIDsInOrg(orgId);
	}
	@Override
	public Object getModelObjectByID(long orgId) { return getCustomService().getCustomAttribute(Long.toString(orgId)); }
	@Override
	public void attachObject(Object modelObject) { getCustomService().saveOrUpdateCustomAttribute(getRealObject(modelObject)); }
	@Override
	public Object getModelObjectByReferenceKey(String referenceKey) {
		return getOrganizationService().getCustomAttributeByExternalKey(getOrgId(), referenceKey);
	}
	@Override
	public Class getModelObjectClass() { return AttributeImpl.class; }
	/**
	 * Only AttributeImpl or its subclasses pass; a null model object fails with
	 * NullPointerException at getClass().
	 */
	private AttributeImpl getRealObject(Object modelObject) {
		if (modelObject instanceof AttributeImpl) { return (AttributeImpl) modelObject; }
		throw logWrongClass(modelObject.getClass());
	}

	public OrganizationService getOrganizationService() { return organizationService; }
	public void setOrganizationService(OrganizationService organizationService) { this.organizationService = organizationService; }
	public CustomService getCustomService() { return customService; }
	public void setCustomService(CustomService customService) { this.customService = customService; }
}
