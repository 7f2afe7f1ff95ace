/*
 * Manages persons on top of a PersonDAO and a set of other DAOs and services, each injected
 * through a setter and null until that setter runs. Saving checks that changed phone and web
 * logins are unique in the organization, and encrypts values of password-type custom fields with
 * the symmetric cipher. Deleting first clears the person's team memberships, message and
 * notification links and owned devices, and only then removes the person. Most search methods take
 * a collection from the DAO and prune it in place through filterPersons, using the login user's
 * super-admin, company-admin and admin-group permissions. The findPersons variants then keep only
 * the persons who also appear in the permission query. STRINGS is built once when the class loads
 * and supplies role names, permission names, log fragments and a compared value.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.access.Role;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.CustomDAO;
import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.PersonsPage;
import com.mitebex.apex.dao.RoleDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.CustomValue;
import com.mitebex.apex.model.CustomValueImpl;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonFieldType;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.security.SymmetricCipher;
import com.mitebex.foundation.security.SymmetricCipherException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * @see PersonService interface for javadoc
 * 
 */
public class PersonServiceImpl extends TelviRoObject implements PersonService {

	/**
	 * Main store for persons. Nearly every method reaches it through getPersonDAO, which is
	 * protected, so subclasses read it the same way.
	 */
	private PersonDAO personDAO;

	private GroupDAO groupDAO;
	
	private RoleDAO roleDAO;
	
	private CustomDAO customDAO;
	
	private SubscriptionDAO subscriptionDAO;

	private AdministrativeGroupDAO administrativeGroupDAO;

	/**
	 * Used by deletePerson to remove each device the person owns.
	 */
	private DeviceService deviceService;

	/**
	 * Used by deletePerson to unlink notifications that refer to the person.
	 */
	private NotificationService notificationService;

	/**
	 * Used by deletePerson to orphan enhanced messages sent to the person.
	 */
	private EnhancedMessageDAO enhancedMessageDAO;
	
    /**
     * Read only by isPersonOnPhone, which asks it whether the person's session is valid.
     */
    private ContactSessionService contactSessionService;
	
	/**
	 * Encrypts submitted values of password-type fields in addCustomFieldValues. It must be set
	 * before any such field is saved.
	 */
	private SymmetricCipher symmetricCipher;

	private static final Logger logger = Logger.getLogger(PersonServiceImpl.class);

	/**
	 * Each entry is produced by decode when the class initializes. Index 2 is the role name passed
	 * to the role lookups. Indices 0 and 1 are permission names tested in
	 * updateAdministrativeGroups. Indices 4 and 3 go before and after a field name in an
	 * encryption error log. Index 5 is compared with submitted password values. Reordering the
	 * entries changes every one of these uses.
	 */
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#createPerson(com.mitebex.apex.model.Person)
	 */
	public Person createPerson(Person inPerson) {
		// Only the argument's id is read. The stored person is loaded by that id and passed to the
		// PersonImpl constructor, so unsaved changes on the argument do not reach the result.
		return new PersonImpl(getPerson(inPerson.getId()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#createSuperAdministrator(com.mitebex.apex.model.Person)
	 */
	public Person createSuperAdministrator(Person inPerson) {
		// Works like createPerson, but calls the two-argument PersonImpl constructor with true.
		return new PersonImpl(getPerson(inPerson.getId()), true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#createCompanyAdmin(com.mitebex.apex.model.location.Organization)
	 */
	public Person createCompanyAdmin(Organization organization) {
		// Builds an unsaved person for the organization. Nothing here writes it to the DAO.
		Person inPerson = new PersonImpl();
		// Looks up the organization's org role whose name is STRINGS[2].
		OrgRole topOrgRole = getRoleDAO().getOrgRoleWithName(organization, STRINGS[2]);
		// Takes element zero of the groups the DAO returns for that org role. An empty result
		// throws ArrayIndexOutOfBoundsException. When there are several groups, the one picked
		// depends on the collection's iteration order.
		inPerson.addAdministrativeGroup((AdministrativeGroup) getAdministrativeGroupDAO()
				.findAdministrativeGroupByOrgRole(topOrgRole).toArray()[0]);
		inPerson.setOrganization(organization);
		// A new Site, OrgLanguage and OrgTimeZone give the caller non-null objects to fill in.
		inPerson.setCurrentSite(new Site());

		inPerson.setPreferredLanguage(new OrgLanguage());
		inPerson.setPreferredTimezone(new OrgTimeZone());
		return inPerson;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getPerson(long)
	 */
	public Person getPerson(long personId) {
		return getPersonDAO().getPerson(personId);
	}

	public Person getPerson(String userId) {
		Person outPerson = null;

		if (userId != null) {
			// A null id returns null without a query. A non-numeric id such as "abc" throws
			// NumberFormatException from Long.parseLong.
			outPerson = getPerson(Long.parseLong(userId));
		}

		return outPerson;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonWithCustomValueId(long)
	 */
	public Person findPersonWithCustomValueId(long customValueId) {
		return getPersonDAO().findPersonWithCustomValueId(customValueId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonWithCustomAttribute(com.mitebex.apex.attributes.Attribute)
	 */
	public Collection<Person> findPersonWithCustomAttribute(Attribute inAttribute) {
		return getPersonDAO().findPersonWithCustomAttribute(inAttribute);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonWithCustomField(com.mitebex.apex.model.CustomField)
	 */
	public Collection<Person> findPersonWithCustomField(CustomField inCustomField) {
		return getPersonDAO().findPersonWithCustomField(inCustomField);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonWithCustomAttributeId(java.lang.String)
	 */
	public Collection<Person> findPersonWithCustomAttributeId(String inAttributeId) {
		return getPersonDAO().findPersonWithCustomAttributeId(inAttributeId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonWithCustomFieldId(java.lang.String)
	 */
	public Collection<Person> findPersonWithCustomFieldId(String inCustomFieldId) {
		return getPersonDAO().findPersonWithCustomFieldId(inCustomFieldId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getPersons(java.util.List)
	 */
	public List<Person> getPersons(List<String> inPersonIds) {
		List<Person> outPersons = new ArrayList<Person>();
		// A null list is rejected with TelviRoInvalidArgumentException, not treated as empty.
		if (inPersonIds == null) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_LIST_PER));
		}
		// Produces one entry per id in input order, duplicates included. Each id goes through
		// Long.parseLong, so one bad id aborts the whole call.
		for (String personId : inPersonIds) {
			Person person = getPerson(Long.parseLong(personId));
			outPersons.add(person);
		}

		return outPersons;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getPersonsInSite(com.mitebex.apex.model.location.Site)
	 */
	public Collection<Person> getPersonsInSite(Site inSite) {
		return getPersonDAO().getPersonsInSite(inSite);
	}

	public Person saveOrUpdatePerson(Person inPerson) {

		// Uniqueness is checked only when a phone login is present and flagged as modified, so
		// saving a person with unchanged credentials runs no lookup. The person's own id is passed
		// to the DAO check with the login.
		if (inPerson.getPhoneLogin() != null && inPerson.isPhoneCredentialModified()) {
			if ( checkIfPhoneLoginExistsForOrg(inPerson.getPhoneLogin(), inPerson.getOrganization(), inPerson.getId()) ) {
				throw new TelviRoCouldNotSaveOrUpdateException(logString(LogMessages.INVALID_PHONE_LOGIN));
			}
		}

		if (inPerson.getWebLogin() != null && inPerson.isWebCredentialModified()) {
			// Runs only for a web login flagged as modified. It reads getOrganization().getId(),
			// so the person needs an organization at this point.
			if ( checkIfWebLoginExistsForOrg(inPerson.getWebLogin(), inPerson.getOrganization().getId(), inPerson.getId()) ) {
				throw new TelviRoCouldNotSaveOrUpdateException(logString(LogMessages.INVALID_WEB_LOGIN));
			}
		}

		// Saving happens only after both checks pass, so a duplicate login throws before anything
		// is written.
		getPersonDAO().saveOrUpdatePerson(inPerson);

		// Clearing the modified flags after the save means the next save skips the uniqueness
		// checks unless a credential changes again.
		inPerson.clearCredentialsModified();

		inPerson.ensureCredentials();

		return inPerson;
	}

	/**
	 * The boolean is not read. The call behaves exactly like the single-argument overload,
	 * uniqueness checks included.
	 */
	public Person saveOrUpdatePerson(Person person, boolean other) {
		return saveOrUpdatePerson(person);
	}

	public void deleteWebCredential(Person person) {
		getPersonDAO().deleteWebCredentialFromPerson(person);
	}

	public Person saveOrUpdatePerson(Person inPerson, Map<Long, String> customAttributes) {
		// This overload runs no login uniqueness check. It calls ensureCredentials before saving,
		// whereas the single-argument overload calls it after saving.
		inPerson.ensureCredentials();
		// A new person is saved first so that mergePerson works on a stored record.
		if (inPerson.isNew()) {
			getPersonDAO().saveOrUpdatePerson(inPerson);
		}
		// Custom values go onto the merged instance, and that instance is what the method returns.
		// Callers must use the return value rather than their argument.
		Person person = getPersonDAO().mergePerson(inPerson);
		addCustomFieldValues(person, customAttributes);
		getPersonDAO().saveOrUpdatePerson(person);
		return person;
	}

	public Person saveOrUpdatePerson(Person inPerson, Map<Long, String> customAttributes, WebCredential newCredential) {
		if (inPerson.isNew()) {
			getPersonDAO().saveOrUpdatePerson(inPerson);
		}
		// When a replacement credential is supplied, the old one is deleted in the store before
		// the new one is set on the person.
		if (newCredential != null) {
			deleteWebCredential(inPerson);
			inPerson.setWebCredential(newCredential);
		}
		addCustomFieldValues(inPerson, customAttributes);
		// The final save goes through the single-argument overload, so a modified login is still
		// checked for uniqueness before the write.
		return saveOrUpdatePerson(inPerson);
	}

	public Person attachPerson(Person person) {
		return getPersonDAO().attachPerson(person);
	}

	public void persistPerson(Person person) {
		// A new person is saved before persistPerson is called on the DAO.
		if (person.isNew()) {
			getPersonDAO().saveOrUpdatePerson(person);
		}
		getPersonDAO().persistPerson(person);
	}

	public Person mergePerson(Person inPerson) {
		return getPersonDAO().mergePerson(inPerson);
	}

	/**
	 * Applies a map from custom field id to raw submitted text onto the person in memory; this
	 * method saves nothing. Example: for {5:"", 7:"abc"}, where the person already has a value for
	 * field 5 but none for field 7, the value for 5 is removed and a new value "abc" is created
	 * for 7, encrypted first if field 7 is a password field.
	 */
	public void addCustomFieldValues(Person inPerson, Map<Long, String> customFields) {
		// A null or empty map clears every custom value. Passing an empty map is therefore not a
		// no-op.
		if (customFields == null || customFields.isEmpty()) {
			inPerson.clearAllCustomValues();
			return;
		}

		for (Map.Entry<Long, String> fieldIdValuePair : customFields.entrySet()) {
			Long fieldId = fieldIdValuePair.getKey();
			String fieldValue = fieldIdValuePair.getValue();

			// A blank value removes the person's value for that field id and creates nothing.
			if (StringUtility.isEmptyString(fieldValue)) {
				inPerson.removeCustomValueForFieldId(fieldId);
				continue;
			}

			// An existing value for the field is updated in place instead of adding a second value
			// for the same field.
			CustomValue value = inPerson.getCustomValueObjectForFieldId(fieldId);
			if (value != null) {
				if (value.getCustomField().getEnumType().equals(CustomType.PASSWORD)) {
					// A password value equal to STRINGS[5] leaves the stored value untouched.
					if (fieldValue.equals(STRINGS[5])) {
						continue;
					}

					try {
						fieldValue = getSymmetricCipher().encrypt(fieldValue);
					} catch (SymmetricCipherException e) {
						logger.error(STRINGS[4] + value.getCustomField().getName() + STRINGS[3]);
						continue;
					}
				}
				value.setValue(fieldValue);
				continue;
			}

			// With no existing value, the field is loaded by id. The id must name an existing
			// field, since getEnumType is called on the result.
			CustomField field = getCustomDAO().getCustomField(fieldIdValuePair.getKey());
			value = new CustomValueImpl();
			value.setCustomField(field);
			if (field.getEnumType().equals(CustomType.PASSWORD)) {
				try {
					fieldValue = getSymmetricCipher().encrypt(fieldValue);
				} catch (SymmetricCipherException e) {
					// On encryption failure the new value is dropped before addCustomValue, so the
					// person gets no value for that field.
					logger.error(STRINGS[4] + value.getCustomField().getName() + STRINGS[3]);
					continue;
				}
			}
			value.setValue(fieldValue);

			inPerson.addCustomValue(value);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#deletePerson(long)
	 */
	public void deletePerson(long personId) {
		// Loads by id and runs the same cleanup as deletePerson(Person).
		deletePerson(getPerson(personId));
	}

	/**
	 * Returns the person without deleting when any coverage they supervise has fewer than two
	 * supervisors. Otherwise it deletes the person and returns null. Example: supervised coverages
	 * with 1 and 3 supervisors stop the loop at the first one, and the person is returned
	 * undeleted.
	 */
	public Person deletePersonIfNotSupervisor(long personIdToDelete) {
		Person deletedPerson = null;
		Person person = getPerson(personIdToDelete);

		// first check to see if this person is the only supervisor of some group
		for (Group coverage : person.getCoveragesSupervised()) {
			if (coverage.getSupervisors().size() < 2) {
				deletedPerson = person;
				break;
			}
		}

		// if there is some coverage that this person is the only supervisor of, don't delete the person;
		// return the person object
		if (deletedPerson != null) {
			return deletedPerson;
		}

		// otherwise, delete the person and return null
		deletePerson(person);
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#deletePerson(com.mitebex.apex.model.Person)
	 */
	public void deletePerson(Person person) {

		// remove this person as member of group
		for (Team team : getGroupsIBelongTo(person)) {
			team.removeMember(person);
		}

		// removing references in enhanced messages
		getEnhancedMessageDAO().orphanRecipientEnhancedMessages(person);

		// remove from notifications referencing
		getNotificationService().delinkPersonNotifications(person);
		
		// will delete all the owned devices
		Set<Device> ownedDevices = new HashSet<Device>(person.getOwnedDevices());
		for (Device device : ownedDevices) {
			getDeviceService().deleteDevice(device);
		}

		// Runs last, after the memberships, message links, notification links and devices that
		// refer to the person have been dealt with.
		getPersonDAO().deletePerson(person);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#hasAdminGroupEditPermission(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.Person)
	 */
	public boolean hasAdminGroupEditPermission(Person personWithEditPriv, Person person) {
		// Delegates to the person who holds the privilege, who decides on the target person.
		return personWithEditPriv.hasEditAdminGroupPermission(person);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#hasAdminGroupDeletePermission(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.Person)
	 */
	public boolean hasAdminGroupDeletePermission(Person personWithEditPriv, Person person) {
		return personWithEditPriv.hasDeleteAdminGroupPermission(person);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getOwnedDeviceNames(com.mitebex.apex.model.Person )
	 */
	public List<String> getOwnedDeviceNames(Person person) {
		return person.getOwnedDeviceNames();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getDevicesIOwn(com.mitebex.apex.model.Person)
	 */
	public List<Device> getDevicesIOwn(Person person) {
		return getPersonDAO().getOwnedDevices(person);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getGroupsIBelongTo(com.mitebex.apex.model.Person)
	 */
	public List<Team> getGroupsIBelongTo(Person person) {
		return getPersonDAO().getMemberGroups(person);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getCoveragesIBelongTo(com.mitebex.apex.model.Person)
	 */
	public List<Group> getCoveragesIBelongTo(Person person) {
		// Gathers coverages that own a team the person belongs to directly, then coverages reached
		// through the person's devices. The contains checks drop duplicates and keep first-seen
		// order. Example: teams A and B owned by X, plus device team C owned by Y, give [X, Y].
		List<Team> memberGroups = getPersonDAO().getMemberGroups(person);
		List<Group> coverages = new ArrayList<Group>(memberGroups.size());
		for (Team memberGroup : memberGroups) {
			Group coverage = memberGroup.getOwner();
			if (!coverages.contains(coverage)) {
				coverages.add(coverage);
			}
		}

		for (Team theOwningGroupOfDevice : getPersonDAO().getMemberGroupsByDevice(person)) {
			Group coverage = theOwningGroupOfDevice.getOwner();
			if (!coverages.contains(coverage)) {
				coverages.add(coverage);
			}
		}

		return coverages;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getCoveragesIIndirectlyBelongTo(com.mitebex.apex.model.Person)
	 */
	public Map<Group, Group> getCoveragesIIndirectlyBelongTo(Person person) {
		return getGroupDAO().getCoveragesIIndirectlyBelongTo(person);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getCoveragesISupervise(com.mitebex.apex.model.Person)
	 */
	public List<Group> getCoveragesISupervise(Person person) {
		return getPersonDAO().getSupervisedCoverages(person);
	}

	public List<DynamicTeam> getDynamicTeamsISupervise(Person person) {
		return getPersonDAO().getSupervisedDynamicTeams(person);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getPersonsISupervise(com.mitebex.apex.model.Person)
	 */
	public List<Person> getPersonsISupervise(Person person) {
		return getPersonDAO().getSupervisedPersons(person);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#filterPersonsInOrg(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization, java.lang.String, java.lang.String, java.lang.String,
	 *      boolean)
	 */
	public List<Person> filterPersonsInOrg(Person loginUser, Organization organization, String type, String fieldName,
			String value, boolean isRestrictToActiveUsers) {
		SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
		// ANY logic together with at most one criterion. A blank value adds no criterion, so the
		// DAO receives an empty criterion set.
		searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);

		Set<SearchCriterion> criteria = new HashSet<SearchCriterion>();
		if (!StringUtility.isEmptyString(value)) {
			SearchCriterion searchCriterion = new BasicSearchCriterionImpl();
			// Both valueOf calls throw IllegalArgumentException for names that match no enum
			// constant. The field name is translated into that constant's accessor name.
			searchCriterion.setSearchFieldName(PersonSearchFieldName.valueOf(fieldName).getAccessorName());
			searchCriterion.setOperator(SearchType.valueOf(type));
			searchCriterion.setValue(value);

			criteria.add(searchCriterion);
		}
		searchCriteria.setSearchCriterion(criteria);

		// No custom-attribute criteria are passed in this overload.
		List<Person> persons = getPersonDAO().filterPersonsInOrg(organization, searchCriteria, null);

		//
		// After retrieving the person list, begin the filtering
		//
		if (isRestrictToActiveUsers) {
			filterActivePersonsForView(loginUser, persons);
		} else {
			filterPersonsForView(loginUser, persons);
		}
		return persons;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#filterPersonsInOrg(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization,
	 *      com.mitebex.apex.model.search.SearchCriteriaLogic, java.util.Collection, java.util.Collection)
	 */
	public List<Person> filterPersonsInOrg(Person loginUser, Organization organization,
			SearchCriteriaLogic searchCriteriaLogic, Collection<SearchCriterion> searchCriteriaItems,
			Collection<SearchCriterion> searchCustomAttrVals) {
		SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
		searchCriteria.setSearchCriteriaLogic(searchCriteriaLogic);
		// In this overload the caller chooses the logic and criteria, and the active-only filter
		// is never applied.
		searchCriteria.setSearchCriterion(searchCriteriaItems);

		List<Person> persons = getPersonDAO().filterPersonsInOrg(organization, searchCriteria, searchCustomAttrVals);

		//
		// After retrieving the person list, begin the filtering
		//
		filterPersonsForView(loginUser, persons);
		return persons;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonsInOrg(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization, java.lang.String, java.lang.String, java.lang.String,
	 *      java.lang.String, boolean)
	 */
	public List<Person> findPersonsInOrg(Person loginUser, Organization searchOrg, String searchType,
			String searchField, String searchQuery, String permission, boolean isRestrictToActiveUsers) {
		List<Person> persons = filterPersonsInOrg(loginUser, searchOrg, searchType, searchField, searchQuery,
				isRestrictToActiveUsers);
		Collection<Person> permittedPersons = findPersonsByPermission(loginUser, searchOrg, permission);
		// retainAll matches by Person.equals and keeps the search order. A person is returned only
		// if both the search and the permission query find them.
		persons.retainAll(permittedPersons);
		return persons;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonsInOrg(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization,
	 *      com.mitebex.apex.model.search.SearchCriteriaLogic, java.util.Collection, java.util.Collection,
	 *      java.lang.String)
	 */
	public List<Person> findPersonsInOrg(Person loginUser, Organization searchOrg,
			SearchCriteriaLogic searchCriteriaLogic, Collection<SearchCriterion> searchCriteriaItems,
			Collection<SearchCriterion> searchCustomAttrVals, String permission) {
		List<Person> persons = filterPersonsInOrg(loginUser, searchOrg, searchCriteriaLogic, searchCriteriaItems,
				searchCustomAttrVals);
		Collection<Person> permittedPersons = findPersonsByPermission(loginUser, searchOrg, permission);
		persons.retainAll(permittedPersons);
		return persons;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonsInOrg(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization,
	 *      com.mitebex.apex.model.search.SearchCriteria,
	 *      com.mitebex.apex.model.search.SearchCriteria, java.lang.String, boolean)
	 */
	public List<Person> findPersonsInOrg(Person loginUser, Organization searchOrg, SearchCriteria searchCriteria,
			SearchCriteria searchCustomAttrs, String permission, boolean isRestrictToActiveUsers) {
		List<Person> persons = filterPersonsInOrg(loginUser, searchOrg, searchCriteria, searchCustomAttrs,
				isRestrictToActiveUsers);
		Collection<Person> permittedPersons = findPersonsByPermission(loginUser, searchOrg, permission);
		persons.retainAll(permittedPersons);
		return persons;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonsByCharacter(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization, java.lang.String, java.lang.String)
	 */
	public List<Person> findPersonsByCharacter(Person loginUser, Organization searchOrg, String character,
			String permission) {
		List<Person> persons = filterPersonsByCharacter(loginUser, searchOrg, character);
		Collection<Person> permittedPersons = findPersonsByPermission(loginUser, searchOrg, permission);
		persons.retainAll(permittedPersons);
		return persons;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#filterPersonsInOrg(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization,
	 *      com.mitebex.apex.model.search.SearchCriteria,
	 *      com.mitebex.apex.model.search.SearchCriteria, boolean)
	 */
	public List<Person> filterPersonsInOrg(Person loginPerson, Organization searchOrg, SearchCriteria searchCriteria,
			SearchCriteria searchCustomAttrs, boolean isRestrictToActiveUsers) {
		// searchCustomAttrs must not be null, because its criteria are read here.
		List<Person> persons = getPersonDAO().filterPersonsInOrg(searchOrg, searchCriteria,
				searchCustomAttrs.getSearchCriterion());

		//
		// After retrieving the person list, begin the filtering
		//
		if (isRestrictToActiveUsers) {
			filterActivePersonsForView(loginPerson, persons);
		} else {
			filterPersonsForView(loginPerson, persons);
		}
		return persons;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#filterPersonsByCharacter(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization, java.lang.String)
	 */
	public List<Person> filterPersonsByCharacter(Person loginPerson, Organization searchOrg, String character) {
		SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();

		Collection<SearchCriterion> searchCriteriaItems = new HashSet<SearchCriterion>();
		SearchCriterion searchCriterion = new BasicSearchCriterionImpl();
		// A single BEGINS_WITH criterion on last name under ALL logic. For example, "M" selects
		// last names starting with M before the permission filter runs.
		searchCriterion.setSearchFieldName(PersonSearchFieldName.LAST_NAME.getAccessorName());
		searchCriterion.setOperator(SearchType.BEGINS_WITH);
		searchCriterion.setValue(character);

		searchCriteriaItems.add(searchCriterion);
		searchCriteria.setSearchCriterion(searchCriteriaItems);
		searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
		List<Person> persons = getPersonDAO().filterPersonsInOrg(searchOrg, searchCriteria, null);
		filterPersonsForView(loginPerson, persons);

		return persons;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonsByRole(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization, com.mitebex.apex.access.Role)
	 */
	public Collection<Person> findPersonsByRole(Person loginUser, Organization organization, Role role) {
		OrgRole theTopOrgRole = getRoleDAO().getOrgRoleByRoleOrganization(organization, role);
		// An organization without that role returns an empty list without querying persons.
		if (theTopOrgRole == null) {
			return new ArrayList<Person>();
		}

		List<Person> persons = getPersonDAO().findPersonsByRole(theTopOrgRole);
		filterPersonsForView(loginUser, persons);
		return persons;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonsByPermission(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization, java.lang.String)
	 */
	public Collection<Person> findPersonsByPermission(Person loginUser, Organization organization, String objectName) {
		Collection<Person> persons = getPersonDAO().findPersonsByPermission(organization, objectName);
		// The DAO's collection is filtered in place, so it must support Iterator.remove.
		filterPersonsForView(loginUser, persons);
		return persons;
	}

	public boolean personHasPermission(String permission, String login) {
		return getPersonDAO().personHasPermission(permission, login);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findPersonsByAdministrativeGroups(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization,
	 *      com.mitebex.apex.access.AdministrativeGroup)
	 */
	public Collection<Person> findPersonsByAdministrativeGroups(Person loginUser, Organization organization,
			AdministrativeGroup administrativeGroup) {
		// A null group returns an empty list. Otherwise the single group is wrapped in a list for
		// the DAO query, and the filtered result is copied into a new ArrayList.
		if (administrativeGroup == null) {
			return new ArrayList<Person>();
		}
		List<AdministrativeGroup> list = new ArrayList<AdministrativeGroup>();
		list.add(administrativeGroup);
		Collection<Person> personList = getPersonDAO().findPersonsInAdminGroups(list);
		filterPersonsForView(loginUser, personList);
		return new ArrayList<Person>(personList);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#findCompanyAdministrators(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization)
	 */
	public Collection<Person> findCompanyAdministrators(Person loginUser, Organization organization) {
		// The role is looked up by name STRINGS[2] and passed to findPersonsByRole.
		Role role = getRoleDAO().getRoleByName(STRINGS[2]);
		Collection<Person> persons = findPersonsByRole(loginUser, organization, role);
		filterPersonsForView(loginUser, persons);
		return persons;
	}

	/**
	 * Based off a given person's assigned administrative groups (or lack thereof), this will filter out persons that are
	 * returned in a collection of persons from any searching functions
	 * 
	 * @param loginPerson
	 * @param userList
	 */
	private void filterPersonsForView(Person loginPerson, Collection<Person> userList) {
		// Applies the permission rules without the active-only check.
		filterPersons(loginPerson, userList, false);
	}

	private void filterActivePersonsForView(Person loginPerson, Collection<Person> userList) {
		// Applies the same rules and also drops inactive persons.
		filterPersons(loginPerson, userList, true);
	}

	/**
	 * Removes entries in place with the first rule that fails: inactive when active-only is on,
	 * super-admin visibility, the excluded synchronization user id, then admin-group permission.
	 * Example: a plain login user with only view permission on an active, non-super-admin person
	 * keeps that person.
	 */
	private void filterPersons(Person loginPerson, Collection<Person> userList, boolean activeUsersOnly) {
		// A null login user clears the whole collection, so an anonymous caller sees nobody.
		if (loginPerson == null) {
			userList.clear();
			return;
		}

		if (userList == null) {
			return;
		}

		for (Iterator<Person> iterator = userList.iterator(); iterator.hasNext();) {
			Person person = iterator.next();
			if (!person.isActive() && activeUsersOnly) {
				iterator.remove();
				continue;
			}

			// remove superadmin from the filter list
			// unless log-in user is a super admin also.
			if (!loginPerson.isSuperAdmin() && person.isSuperAdmin() && !person.isCompanyAdmin()) {
				iterator.remove();
				continue;
			}

			// the person with id 18 is never listed
			if (person.getId() == PersonDAO.DATA_SYNCHRONIZATION_USER_ID) {
				iterator.remove();
				continue;
			}

			// remove persons the log-in user has no admin group permission for,
			// unless the log-in user is a super admin or company admin.
			if (!loginPerson.isSuperAdmin() && !loginPerson.isCompanyAdmin()
					&& !loginPerson.hasUseAdminGroupPermission(person)
					&& !loginPerson.hasViewAdminGroupPermission(person)
					&& !loginPerson.hasEditAdminGroupPermission(person)) {
				iterator.remove();
				continue;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#addFavouritePersons(java.lang.String,
	 *      java.util.Collection)
	 */
	public void addFavouritePersons(String personId, Collection<String> favouritePersonsIds) {

		// Favourites are added to the loaded person object, and no DAO save is called here.
		Person person = getPerson(personId);
		for (String favouritePersonId : favouritePersonsIds) {
			Person favouritePerson = getPerson(favouritePersonId);
			person.addFavouritePerson(favouritePerson);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#addFavouritePerson(java.lang.String, java.lang.String)
	 */
	public void addFavouritePerson(String personId, String favouritePersonId) {
		Person person = getPerson(personId);
		Person favouritePerson = getPerson(favouritePersonId);
		person.addFavouritePerson(favouritePerson);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#addFavouriteCoverages(java.lang.String,
	 *      java.util.Collection)
	 */
	public void addFavouriteCoverages(String personId, Collection<String> favouriteCoverageIds) {
		Person person = getPerson(personId);
		for (String favouriteGroupId : favouriteCoverageIds) {
			// Each id is parsed with Long.parseLong, so one bad id throws after the earlier
			// coverages have already been added.
			long groupId = Long.parseLong(favouriteGroupId);
			Group coverage = getGroupDAO().getCoverage(groupId);
			person.addFavouriteCoverage(coverage);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#addFavouriteCoverage(java.lang.String, java.lang.String)
	 */
	public void addFavouriteCoverage(String personId, String favouriteGroupId) {
		Person person = getPerson(personId);
		long groupId = Long.parseLong(favouriteGroupId);
		Group coverage = getGroupDAO().getCoverage(groupId);
		person.addFavouriteCoverage(coverage);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getFavouriteCoverages(java.lang.String)
	 */
	public Collection<Group> getFavouriteCoverages(String personId) {
		return getPersonDAO().getFavouriteCoverages(personId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getFavouritePersons(java.lang.String)
	 */
	public Collection<Person> getFavouritePersons(String personId) {
		return getPersonDAO().getFavouritePersons(personId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#addCustomAttribute(java.lang.String, java.lang.String)
	 */
	public void addCustomAttribute(String personId, String attributeId) {
		getPersonDAO().addCustomAttribute(personId, attributeId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#addCustomAttributes(java.lang.String, java.util.Collection)
	 */
	public void addCustomAttributes(String personId, Collection<String> attributeIds) {
		getPersonDAO().addCustomAttributes(personId, attributeIds);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#removeCustomAttribute(java.lang.String,
	 *      java.lang.String)
	 */
	public void removeCustomAttribute(String personId, String attributeId) {
		getPersonDAO().removeCustomAttribute(personId, attributeId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#removeCustomAttributes(java.lang.String,
	 *      java.util.Collection)
	 */
	public void removeCustomAttributes(String personId, Collection<String> attributeIds) {
		getPersonDAO().removeCustomAttributes(personId, attributeIds);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#saveOrUpdateGlobalVacationReplacement(com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement)
	 */
	public void saveOrUpdateGlobalVacationReplacement(GlobalVacationReplacement globalVacationReplacement) {
		getPersonDAO().saveOrUpdateGlobalVacationReplacement(globalVacationReplacement);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#addGlobalVacationReplacement(java.lang.String,
	 *      com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement)
	 */
	public void addGlobalVacationReplacement(String personId, GlobalVacationReplacement globalVacationReplacement) {
		// The personId argument is not read. After saving, the replacement is attached to its own
		// vacationer.
		ensureValidParameter(globalVacationReplacement);
		if (globalVacationReplacement != null) {

			saveOrUpdateGlobalVacationReplacement(globalVacationReplacement);
			Person person = globalVacationReplacement.getVacationer();
			person.addVacationReplacement(globalVacationReplacement);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getActiveDefaultDeviceCount(com.mitebex.apex.model.Person)
	 */
	public int getActiveDefaultDeviceCount(Person person) {
		ensureValidParameter(person);
		int count = 0;

		// Counts owned devices that are both emergency devices and ACTIVE. Example: three devices,
		// two of them emergency and one of those ACTIVE, give 1.
		for (Device ownedDevice : person.getOwnedDevices()) {
			if (ownedDevice.isEmergencyDevice() && ownedDevice.getStatus().equals(DeviceStatus.ACTIVE)) {
				count++;
			}
		}
		return count;
	}

    public boolean checkIfPhoneLoginExistsForOrg(String phoneLogin, Organization org, Long personId) {
        return getPersonDAO().checkIfPhoneLoginExistsForOrg(phoneLogin, org, personId);
    }

	/**
	 * Starts from the person's id and increases it until no phone login in the organization
	 * matches. It then sets both phone login and phone password to that text. Example: if "42" is
	 * taken and "43" is free, both become "43".
	 */
	public void initializePhoneCredential(Person person) {
		Long id = person.getId();
		boolean phoneLoginUnique = false;

		while (!phoneLoginUnique) {
			if (! checkIfPhoneLoginExistsForOrg(id.toString(), person.getOrganization(), person.getId())) {
				phoneLoginUnique = true;
				person.setPhoneLogin(id.toString());
				person.setPhonePassword(id.toString());
			}
			else {
				// Only the local copy advances. The person's id passed to the check is unchanged,
				// and a null id would throw when unboxed.
				id++;
			}
		}
	}

	public boolean checkIfWebLoginExistsForOrg(String webLogin, Long orgId, Long personId) {
		return getPersonDAO().checkIfWebLoginExistsForOrg(webLogin, orgId, personId);
	}

    public int getSystemActivePersonCount() {
        return getPersonDAO().getSystemActivePersonCount();
    }

	public String getPersonIdByTargetName(Organization org, String targetName) {
		String personId = null;
        // A null target name returns null without a query.
        if (targetName != null) {
            personId = getPersonDAO().getPersonIdByTargetName(org, targetName);
        }
        return personId;
	}

	/**
	 * Bulk update of sequences on units by ids
	 * @param person
	 * @param deviceIdArray
	 */
	public void setOrderForPersonsDevices(Person person, String[] deviceIdArray) {
		// Merging first means the sequences are set on the instance that is then saved.
		person = getPersonDAO().mergePerson(person);

		// Each owned device takes as its sequence its index in the array. Example: ["9","4"] gives
		// device 9 sequence 0 and device 4 sequence 1. Unlisted devices keep their sequence, and a
		// repeated id ends with its last index. Every entry is parsed for every device, so a
		// non-numeric entry throws NumberFormatException.
		for (Device device : person.getOwnedDevices()) {
			long deviceId = device.getId();

			for (int i = 0; i < deviceIdArray.length; i++) {
				if (deviceId == Long.parseLong(deviceIdArray[i])) {
					device.setSequence(i);
				}
			}
		}
		getPersonDAO().saveOrUpdatePerson(person);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getActivePersonCountByOrg(com.mitebex.apex.model.location.Organization)
	 */
	public int getActivePersonCountByOrg(Organization organization) {
		return getPersonDAO().getActivePersonCountByOrg(organization);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getNumberOfMobileGatewayUsers()
	 */
	public int getNumberOfMobileGatewayUsers() {
		return getPersonDAO().getNumberOfMobileGatewayUsers();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getNumberOfMobileGatewayUsersExcluseUser(java.lang.Long)
	 */
	public int getNumberOfMobileGatewayUsersExcluseUser(Long personID) {
        return getPersonDAO().getNumberOfMobileGatewayUsersExcludeUser(personID);
    }

    public void setPersonDAO(PersonDAO personDAO) {
        this.personDAO = personDAO;
    }
    
    protected PersonDAO getPersonDAO() {
        return personDAO;
    }
    
    private RoleDAO getRoleDAO() {
    	return roleDAO;
    }

    public void setRoleDAO(RoleDAO roleDAO) {
    	this.roleDAO = roleDAO;
    }

    public CustomDAO getCustomDAO() {
    	return customDAO;
    }

    public void setCustomDAO(CustomDAO customDAO) {
    	this.customDAO = customDAO;
    }
    
    public AdministrativeGroupDAO getAdministrativeGroupDAO() {
        return administrativeGroupDAO;
    }

    public void setAdministrativeGroupDAO(AdministrativeGroupDAO administrativeGroupDAO) {
        this.administrativeGroupDAO = administrativeGroupDAO;
    }

    public GroupDAO getGroupDAO() {
        return groupDAO;
    }

    public void setGroupDAO(GroupDAO groupDAO) {
        this.groupDAO = groupDAO;
    }

    public DeviceService getDeviceService() {
        return deviceService;
    }

    public void setDeviceService(DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    public EnhancedMessageDAO getEnhancedMessageDAO() {
        return enhancedMessageDAO;
    }

    public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
        this.enhancedMessageDAO = enhancedMessageDAO;
    }

	public ContactSessionService getContactSessionService() {
		return contactSessionService;
	}

	public void setContactSessionService(ContactSessionService contactSessionService) {
		this.contactSessionService = contactSessionService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getPersonByExternalKey(long, java.lang.String)
	 */
	public Person getPersonByExternalKey(long associatedOrgId, String externalKey) {
		Person person = getPersonDAO().getPersonByExternalKey(associatedOrgId, externalKey);
		// touch the loaded person before returning it
		if (person != null) {
			person.hashCode();	
		}
		return person;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getPageOfPersons(com.mitebex.apex.model.Person,
	 *      com.mitebex.apex.model.location.Organization, com.mitebex.apex.model.search.SearchCriteria,
	 *      com.mitebex.apex.model.search.SearchCriteria, java.util.Collection, java.lang.String,
	 *      java.lang.String, boolean, com.mitebex.apex.access.DefaultAdministrativeGroupImpl,
	 *      com.mitebex.apex.model.search.PaginationSettings)
	 */
    public PersonsPage getPageOfPersons(Person logInUser, Organization organization, SearchCriteria searchCriteria,
            SearchCriteria customAttributes, Collection<String> criteria, String coverageName,
            String sortAttribute, boolean isPageByLoadAll,
            DefaultAdministrativeGroupImpl administrativeGroupImpl,
            PaginationSettings paginationSettings) {

    	Group coverage = null;

    	// A coverage is looked up only when a name is given.
    	if (!StringUtility.isEmptyString(coverageName)) {
    		coverage = getGroupDAO().getCoverageByTargetName(organization, coverageName);
    		// Under ALL logic, a missing coverage or one without team members returns null instead
    		// of a page, so callers must handle null. Under ANY logic the query goes ahead with no
    		// team criteria.
    		if ((coverage == null || !coverage.hasTeamMembers())
    				&& searchCriteria.getSearchCriteriaLogic() == SearchCriteriaLogic.ALL) {
    			return null;
    		}
    	}
    	SearchCriteria teamCriteria = getMemberOfCriteria(coverage);
        return getPersonDAO().getPageOfPersons(logInUser, organization, searchCriteria,
                customAttributes, teamCriteria, criteria, sortAttribute, isPageByLoadAll,
                administrativeGroupImpl, paginationSettings);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.services.view.PersonService#getPageOfPersons(com.mitebex.apex.model.Person,
     *      com.mitebex.apex.model.location.Organization, com.mitebex.apex.model.search.SearchCriteria,
     *      com.mitebex.apex.model.search.SearchCriteria, boolean,
     *      com.mitebex.apex.model.search.PaginationSettings)
     */
    public PersonsPage getPageOfPersons(Person logInUser, Organization organization, SearchCriteria searchCriteria,
            SearchCriteria customAttributes,
            boolean isPageByLoadAll, PaginationSettings paginationSettings) {

        // Passes null for team criteria, extra criteria, sort attribute and administrative group.
        return getPersonDAO().getPageOfPersons(logInUser, organization, searchCriteria, customAttributes,
                null, null, null, isPageByLoadAll, null, paginationSettings);
    }

    private SearchCriteria getMemberOfCriteria(Group group) {
    	// Returns null when there is no group or it has no team members, and getPageOfPersons then
    	// passes null team criteria on.
    	if (group == null || !group.hasTeamMembers()) {
    		return null;
    	}

    	SearchCriteria teamCriteria = new HibernateSearchCriteriaImpl();
    	teamCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);

    	// Adds one IN criterion per owned team under ANY logic, so membership in any one team
    	// matches. Example: teams T1 and T2 give two criteria.
    	for (Team team : group.getOwnedTeams()) {
    		SearchCriterion searchCriterion = new BasicSearchCriterionImpl();
    		searchCriterion.setSearchFieldName(PersonSearchFieldName.GROUP_MEMBER.getAccessorName());
    		searchCriterion.setOperator(SearchType.IN);
    		searchCriterion.setValue(team);

    		teamCriteria.addSearchCriterion(searchCriterion);
    	}
    	return teamCriteria;
    }

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.services.view.PersonService#changeTargetName(com.mitebex.apex.model.Person)
	 */
	public void changeTargetName(Person person) {
		// Copies the person's target name onto each owned device object. This method saves
		// nothing.
		for (Device device : person.getOwnedDevices()) {
			device.setTargetName(person.getTargetName());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.services.view.PersonService#getPersonTimeZone(long)
	 */
	public TimeZone getPersonTimeZone(long userId) {
		Person person = getPerson(userId);
		if (person == null) {
			return null;
		}

		// Returns null for an unknown id, but assumes a known person has a preferred time zone.
		return person.getPreferredTimezone().getTimeZone();
	}
	
	public Person getPersonByTargetNameInOrg(String targetName, long orgId) {
		Person outPerson = null;
		if (targetName != null) {
			outPerson = getPersonDAO().getPersonByTargetNameInOrg(targetName, orgId);
		}
		return outPerson;
	}

	public Person getPersonByTargetName(String targetName) {
		Person outPerson = null;
		if (targetName != null) {
			outPerson = getPersonDAO().getPersonByTargetName(targetName);
		}
		return outPerson;
	}

	public Person getPersonByTargetName(Organization org, String targetName) {
		Person outPerson = null;
		if (targetName != null) {
			outPerson = getPersonDAO().getPersonByTargetName(org, targetName);
		}
		return outPerson;
	}

	public boolean isPersonOnPhone(Person person) {
		return getContactSessionService().isSessionValid(person);
	}

	public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId, long personId) {
		return getPersonDAO().checkIfTargetNameExistsForOrg(targetName, orgId, personId);
	}

	public SubscriptionDAO getSubscriptionDAO() {
		return subscriptionDAO;
	}

	public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
		this.subscriptionDAO = subscriptionDAO;
	}

	public Collection<Person> findPersonWithMatchingCustomField(String matcher, Organization org, String fieldName, PredicateOperatorType operatorType) {
		return getPersonDAO().findPersonWithMatchingCustomField(matcher, org, fieldName, operatorType);
	}

	public Collection<Person> findPersonWithMatchingField(PersonFieldType personFieldType, Organization org, String matchee, PredicateOperatorType operatorType) {
		return getPersonDAO().findPersonWithMatchingField(personFieldType, org, matchee, operatorType);
	}
	
	public boolean isLastActiveCompanyAdmin(long personId) {
        
		// The person must exist, since their organization is read.
		Person person = getPerson(personId);
		Role adminRole = getRoleDAO().getRoleByName(STRINGS[2]);
		OrgRole adminOrgRole = getRoleDAO().getOrgRoleByRoleOrganization(person.getOrganization(), adminRole);			
    	// Counts the organization's active admins for this org role, with personId passed along. A
    	// count of zero reports true. Example: a count of 2 returns false.
    	int activeAdminsCount = getPersonDAO().getActiveAdminCount(adminOrgRole, personId);
    	if (activeAdminsCount > 0) {
    		return false;
    	}
		return true;
	}

    public boolean usedBySingleRoleUser(long personId) {
        return getPersonDAO().usedBySingleRoleUser(personId);
    }
    
	public SymmetricCipher getSymmetricCipher() {
		return symmetricCipher;
	}

	public void setSymmetricCipher(SymmetricCipher symmetricCipher) {
		this.symmetricCipher = symmetricCipher;
	}

    public int getNumberOfMobileGatewayUsersByOrg(Organization organization) {
        return getPersonDAO().getNumberOfMobileGatewayUsersByOrg(organization);
    }

    public int getNumberOfMobileGatewayUsersExcluseUserByOrg(long personId, Organization organization) {
        return getPersonDAO().getNumberOfMobileGatewayUsersExcludeUserByOrg(personId, organization);
    }

	public boolean updateAdministrativeGroups(Person person, Collection<AdministrativeGroup> colAdminGroupsInput) {
		// Both flags start true for a non-company-admin and false for a company admin. Any input
		// group holding permission STRINGS[1] clears the first flag, and any holding STRINGS[0]
		// clears the second. Example: a non-company-admin with one group holding only STRINGS[0]
		// passes true for the first flag and false for the second. An empty collection leaves both
		// flags at their starting values.
		boolean withoutPermission1 = !person.isCompanyAdmin();
		boolean withoutPermission0 = !person.isCompanyAdmin();

		for (AdministrativeGroup administrativeGroup : colAdminGroupsInput) {

			if (getAdministrativeGroupDAO().adminGroupContainsPermission(administrativeGroup, STRINGS[1])) {
				withoutPermission1 = false;
			}
			if (getAdministrativeGroupDAO().adminGroupContainsPermission(administrativeGroup, STRINGS[0])) {
				withoutPermission0 = false;
			}
		}

		return person.updateAdministrativeGroups(colAdminGroupsInput, withoutPermission1, withoutPermission0);
	
	}

	public boolean isMergedAccount() {
		// True as soon as the DAO reports at least one merged-account user.
		if (getPersonDAO().getNumberOfMergedAccountUsers() > 0) {
			return true;
		}
		return false;
	}

	// decodes the encoded string constants
	private static String decode(String encoded) {
		// A one-character input is XORed with 0x45 before the loop, so it is changed twice.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x45;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with position modulo 5. For example, index 6 gives 6 % 5 = 1 and uses
			// 73.
			switch (i % 5) {
			case 0:
				key = 102;
				break;
			case 1:
				key = 73;
				break;
			case 2:
				key = 109;
				break;
			case 3:
				key = 19;
				break;
			default:
				key = 69;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

    /**
     * Get a person by targetName and organization
     */
    @Override
    public Person getPersonByTargetNameInOrgCS(String targetName, long orgId) {
        Person person = null;
        // A null target name returns null without a query.
        if (targetName != null) {
            person = getPersonDAO().getPersonByTargetNameInOrgCS(targetName, orgId);
        }
        return person;
    }
}
