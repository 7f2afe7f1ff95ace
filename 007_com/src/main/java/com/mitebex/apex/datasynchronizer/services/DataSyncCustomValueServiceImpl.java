/*
 * Synchronizes custom values, whose rows are keyed by the persons that own them: IDs in the
 * organization are person IDs, lookup by ID returns a Person, and attaching or saving by owner
 * persists that person. Key generation and saving dispatch on the object's type to the injected
 * person and custom-field synchronization services, while value-specific accessors require a
 * CustomValueImpl. A wrong type is logged as a row-level BAD_OBJECT_TYPE failure audit event
 * before TelviRoBadModelObjectException is thrown.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomValue;
import com.mitebex.apex.model.CustomValueImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class DataSyncCustomValueServiceImpl extends AbstractDataSynchronizationService implements DataSyncCustomValueService {
	private DataSynchronizationService dataSyncPersonService;
	private DataSynchronizationService dataSyncCustomFieldService;
	private PersonService personService;
	private OrganizationService organizationService;
	private CustomService customService;
	@Override
	public Object getNewModelObject() { return new CustomValueImpl(); }
	@Override
	public void removeModelObject(Object modelObject) {
		CustomValue value = getRealObject(modelObject);
		// A value is removed by finding the person that owns it, dropping that person's value for
		// the value's custom field id and saving the person; no separate delete of the value is
		// made here.
		Person owner = getPersonService().findPersonWithCustomValueId(value.getId());
		owner.removeCustomValueForFieldId(value.getCustomField().getId());
		getPersonService().saveOrUpdatePerson(owner);
	}
	@Override
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		// The orgId argument is not used; the organization comes from getOrgId().
		Organization org = getOrganizationService().getOrganization(getOrgId());
		// With no custom fields there is nothing to sync, so an empty list is returned instead of
		// every person ID.
		if(org.getCustomFields().size() > 0) { return getOrganizationService().getPersonIDsInOrg(org); }
		return new ArrayList<>();
	}
	@Override
	public Object getModelObjectByID(long id) { return getPersonService().getPerson(id); }
	@Override
	public String generateExternalKey(Object modelObject) {
		// Persons and custom fields take their keys from their own services; any other type,
		// including a CustomValue, is rejected.
		if(modelObject instanceof Person) { return getDataSyncPersonService().generateExternalKey(modelObject); }
		if(modelObject instanceof CustomField) { return getDataSyncCustomFieldService().generateExternalKey(modelObject); }
		throw logWrongClass(modelObject.getClass());
	}
	@Override
	public void attachObject(Object modelObject) { getDataSyncPersonService().attachObject(modelObject); }
	@Override
	public void saveOrUpdate(Object modelObject) {
		// A CustomValue is saved by saving its owning person, a CustomField is passed to the
		// custom-field service, and any other type is ignored without error.
		if(modelObject instanceof CustomValue) {
			CustomValue value = getRealObject(modelObject);
			Person owner = getPersonService().findPersonWithCustomValueId(value.getId());
			getPersonService().saveOrUpdatePerson(owner);
		}
		else if (modelObject instanceof CustomField) { getDataSyncCustomFieldService().saveOrUpdate(modelObject); }
	}
	@Override
	public void saveOrUpdateByOwner(Object owner) { getPersonService().saveOrUpdatePerson((Person)owner); }
	@Override
	public Collection<Long> getAllCustomFieldIDs() {
		return getDataSyncCustomFieldService().getAllModelObjectIDsInOrg(getOrgId());
	}
	@Override
	public void setExternalKey(Object modelObject, String externalKey) { getRealObject(modelObject).setExternalKey(externalKey); }
	@Override
	public void setExternallyOwned(Object modelObject, boolean externallyOwned) {
		getRealObject(modelObject).setExternallyOwned(externallyOwned);
	}
	@Override
	public Boolean getExternallyOwned(Object modelObject) { return getRealObject(modelObject).isExternallyOwned(); }
	@Override
	public void setLastSyncDate(Object modelObject, Timestamp lastSyncDate) {
		getRealObject(modelObject).setLastSyncDate(lastSyncDate);
	}
	@Override
	public String getExternalKey(Object modelObject) { return getRealObject(modelObject).getExternalKey(); }
	@Override
	public Object getModelObjectByReferenceKey(String referenceKey) {
		// The argument order here is reference key first, then organization id.
		return getCustomService().getCustomValueByExternalKey(referenceKey, getOrgId());
	}
	@Override
	public Class getModelObjectClass() { return CustomValueImpl.class; }
	private CustomValueImpl getRealObject(Object modelObject) {
		if (modelObject instanceof CustomValueImpl) { return (CustomValueImpl) modelObject; }
		// One message serves both the audit event and the exception, e.g. the received class
		// followed by "when expecting" and the CustomValueImpl class.
		StringBuilder errorMsg = new StringBuilder();
		errorMsg.append("Wrong class of object received for processing: ");
		errorMsg.append(modelObject.getClass().toString());
		errorMsg.append(" when expecting: ");
		errorMsg.append(getModelObjectClass().toString());
		SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.BAD_OBJECT_TYPE, TelviRoSyncStatusType.FAILURE);
		sae.setAuditMessage(errorMsg.toString());
		// The failure is recorded through the audit service before the throw, so the event is
		// logged even though the caller only sees the exception.
		getAuditSyncService().logErrorAuditEvent(sae);
		throw new TelviRoBadModelObjectException(errorMsg.toString());
	}

	public PersonService getPersonService() { return personService; }
	public void setPersonService(PersonService personService) { this.personService = personService; }
	public CustomService getCustomService() { return customService; }
	public void setCustomService(CustomService customService) { this.customService = customService; }
	public OrganizationService getOrganizationService() { return organizationService; }
	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}
	public DataSynchronizationService getDataSyncPersonService() { return dataSyncPersonService; }
	public void setDataSyncPersonService(DataSynchronizationService dataSyncPersonService) {
		this.dataSyncPersonService = dataSyncPersonService;
	}
	public DataSynchronizationService getDataSyncCustomFieldService() { return dataSyncCustomFieldService; }
	public void setDataSyncCustomFieldService(DataSynchronizationService dataSyncCustomFieldService) {
		this.dataSyncCustomFieldService = dataSyncCustomFieldService;
	}
	@Override
	public CustomField getCustomField(long id) {
		return getCustomService().getCustomField(Long.toString(id));
	}
}
