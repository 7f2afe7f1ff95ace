/*
 * Synchronizes Person records through PersonService, using OrganizationService for org lookups.
 * New persons are bound to the current org. Reference keys are tried first as an external key and
 * then as a target name, and any person found is saved before being returned. ID listings drop IDs
 * below EXCLUDE_USER_ID. Removal is refused when the person service does not delete the person.
 */
package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;

import java.util.Collection;
import java.util.Iterator;

/**
 * Handles data synchronization for Person objects.
 *
 */
public class DataSyncPersonServiceImpl extends AbstractRecipientDataSynchronizationService  {

	/**
	 * getAllModelObjectIDsInOrg drops every person ID strictly below this value.
	 */
	public static final long EXCLUDE_USER_ID = 18L;
	
	private PersonService personService;
	
	private OrganizationService organizationService;
	
	
	@Override
	public Object getNewModelObject() {
		Person person = new PersonImpl();
		person.setOrganization(getOrganizationService().getOrganization(getOrgId()));
		return person;
	}
	
	@Override
	public void removeModelObject(Object modelObject) {
		Person person = getRealModelObject(modelObject);
		// The service returns null when it deleted the person. A non-null return means the delete
		// was refused, and it becomes an exception carrying the person's external key.
		person = getPersonService().deletePersonIfNotSupervisor(person.getId());
		if (person != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("User with external key ");
			sb.append(person.getExternalKey());
			sb.append(" cannot be deleted because it is the last supervisor of a group.");
			throw new TelviRoCouldNotRemoveException(sb.toString());	
		}
	}
	
	@Override
	public void saveOrUpdate(Object modelObject) {
		Person person = getRealModelObject(modelObject);
		getPersonService().saveOrUpdatePerson(person);
	}
	
	@Override
	public void attachObject(Object modelObject) {
		Person p = getRealModelObject(modelObject);
		getPersonService().attachPerson(p);
	}

	@Override
	public Class getModelObjectClass() {
		return Person.class;
	}

	@Override
	public Object getModelObjectByReferenceKey(String referenceKey) {
		Person person = getPersonService().getPersonByExternalKey(getOrgId(), referenceKey);
		if (person == null) {
			// Used as a fallback when no person has this external key; the case-sensitive
			// target-name lookup is used here.
			person = getPersonService().getPersonByTargetNameInOrgCS(referenceKey, getOrgId());
		}
		// A person found by either lookup is saved before being returned.
		if (person != null)
			getPersonService().saveOrUpdatePerson(person);
		return person;
	}
	
	public Object getSyncUser(String referenceKey,long orgId){
		// The external-key lookup uses the service's own org id, while the target-name fallback
		// uses the orgId argument and the non-CS lookup.
		Person person = getPersonService().getPersonByExternalKey(getOrgId(), referenceKey);
		if (person == null) {
			person = getPersonService().getPersonByTargetNameInOrg(referenceKey, orgId);
		}
		if (person != null)
			getPersonService().saveOrUpdatePerson(person);
		return person;
	}

	@Override
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		Organization org = getOrganizationService().getOrganization(orgId);
		Collection<Long> personIDs = getOrganizationService().getPersonIDsInOrg(org);
		
		Iterator<Long> iter = personIDs.iterator();
		
		while (iter.hasNext()) {
			// Each Long is unboxed, so a null element would throw NullPointerException. With IDs
			// {5, 18, 40}, only 5 is removed.
			long personId = iter.next();
			if (personId < EXCLUDE_USER_ID) {
				// Removes entries in place from the collection getPersonIDsInOrg returned, so that
				// collection must support Iterator.remove.
				iter.remove();
			}
		}
		return personIDs;
	}

	@Override
	public Object getModelObjectByID(long id) {
		return getPersonService().getPerson(id);
	}

	private Person getRealModelObject(Object modelObject){
		if (modelObject instanceof Person){
			return (Person) modelObject;
		} else {
			throw logWrongClass(modelObject.getClass());
		}
	}

	@Override
	public String generateExternalKey(Object modelObject) {
		// Key generation is delegated to a fresh ExternalKeyGenerator on each call.
		return new ExternalKeyGenerator().generatePersonExternalKey(getRealModelObject(modelObject));
	}
	
	public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId, long personId) {
		return getPersonService().checkIfTargetNameExistsForOrg(targetName, orgId, personId);
	}

	public boolean checkIfWebLoginExistsForOrg(String webLogin, long orgId, long personId) {
		return getPersonService().checkIfWebLoginExistsForOrg(webLogin, orgId, personId);
	}

	public boolean checkIfPhoneLoginExistsForOrg(String phoneLogin, long orgId, long personId) {
		// Unlike the other checks, the phone-login check needs the Organization object, so the org
		// is loaded from its id first.
		Organization org = getOrganizationService().getOrganization(orgId);
		return getPersonService().checkIfPhoneLoginExistsForOrg(phoneLogin, org, personId);
	}
 
	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}
}
