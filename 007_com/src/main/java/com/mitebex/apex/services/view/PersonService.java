package com.mitebex.apex.services.view;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.access.Role;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.dao.PersonsPage;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonFieldType;
import com.mitebex.apex.model.PredicateOperatorType;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.foundation.security.SymmetricCipher;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public interface PersonService
{
	public Person createPerson(Person person);

	public Person createSuperAdministrator(Person person);

	public Person createCompanyAdmin(Organization organization);

	public Person getPerson(long personId);

	public Person findPersonWithCustomValueId(long customValueId);

	public Collection<Person> findPersonWithCustomAttribute(Attribute attribute);

	public Collection<Person> findPersonWithCustomField(CustomField field);

	public Collection<Person> findPersonWithCustomAttributeId(String attributeId);

	public Collection<Person> findPersonWithCustomFieldId(String fieldId);

	public Person getPerson(String personId);

	public Person getPersonByExternalKey(long organizationId, String externalKey);

	public List<Person> getPersons(List<String> personIds);

	public Collection<Person> getPersonsInSite(Site site);

	public Person saveOrUpdatePerson(Person person);

	public Person saveOrUpdatePerson(Person person, boolean loginExistCheck);

	public Person attachPerson(Person person);

	public void persistPerson(Person person);

	public Person mergePerson(Person person);

	public void addCustomFieldValues(Person person, Map<Long, String> customFieldIdValues);

	public Person saveOrUpdatePerson(Person person, Map<Long, String> customFieldIdValues);

	/** As the two-argument form; a non-null webCredential replaces the person's web credential. */
	public Person saveOrUpdatePerson(Person person, Map<Long, String> customFieldIdValues, WebCredential webCredential);

	public void deleteWebCredential(Person person);

	public void deletePerson(long personId);

	public Person deletePersonIfNotSupervisor(long personId);

	public void deletePerson(Person person);

	public List<String> getOwnedDeviceNames(Person person);

	public boolean hasAdminGroupEditPermission(Person requester, Person personTobeSaved);

	public boolean hasAdminGroupDeletePermission(Person requester, Person personBeingDeleted);

	/**
	 * Filters persons in organization by partial text.
	 *
	 * @param excludeImportedPersons - true - will exclude imported persons, in any
	 * 		other case returned list will include them
	 */
	public List<Person> filterPersonsInOrg(Person requester, Organization organization,
			String filterText, String sortField, String sortOrder, boolean excludeImportedPersons);

	/**
	 * Filters persons in organization by provided search criteria.
	 *
	 * @param logic - search logic condition
	 */
	public List<Person> filterPersonsInOrg(Person requester, Organization organization,
			SearchCriteriaLogic logic, Collection<SearchCriterion> includeCriteria,
			Collection<SearchCriterion> excludeCriteria);

	/**
	 * Filters persons by search criteria and specified ordering.
	 *
	 * @param criteria - search criteria
	 * @param order - sort order for persons in search result
	 * @param excludeImportedPersons - true - will exclude imported persons, in any
	 * 		other case returned list will include them
	 */
	public List<Person> filterPersonsInOrg(Person requester, Organization organization,
			SearchCriteria criteria, SearchCriteria order, boolean excludeImportedPersons);

	/**
	 * @param filterText - first character of person display name
	 */
	public List<Person> filterPersonsByCharacter(Person requester, Organization organization, String filterText);

	/**
	 * Returns collection of persons for specified role in target organization, that
	 * `requester` has access too.
	 */
	public Collection<Person> findPersonsByRole(Person requester, Organization organization, Role role);

	public Collection<Person> findPersonsByAdministrativeGroups(Person requester, Organization organization,
			AdministrativeGroup administrativeGroup);

	public Collection<Person> findPersonsByPermission(Person requester, Organization organization, String permission);

	public boolean personHasPermission(String id, String permission);

	/**
	 * @param argWithContactInfo If true will filter only persons with contact information, otherwise filter all persons.
	 */
	public List<Person> findPersonsInOrg(Person requester, Organization organization,
			String filterText, String sortField, String sortOrder,
			String argWithContactInfo, boolean excludeImportedPersons);

	public List<Person> findPersonsInOrg(Person requester, Organization organization,
			SearchCriteriaLogic logic, Collection<SearchCriterion> includeCriteria,
			Collection<SearchCriterion> excludeCriteria, String isContacOptional);

	public List<Person> findPersonsInOrg(Person requester, Organization organization,
			SearchCriteria criteria, SearchCriteria order,
			String searchText, boolean excludeImportedPersons);

	public List<Person> findPersonsByCharacter(Person requester, Organization organization, String character, String isForContact);

	public Collection<Person> findCompanyAdministrators(Person requester, Organization organization);

	/**
	 * Returns collection of groups a person is member of (including dynamic teams).
	 */
	public List<Team> getGroupsIBelongTo(Person person);

	/**
	 * Returns collection of coverages person is supervising.
	 */
	public List<Group> getCoveragesISupervise(Person person);

	/**
	 * Returns collection of dynamic teams person is supervising.
	 */
	public List<DynamicTeam> getDynamicTeamsISupervise(Person person);

	/**
	 * Returns collection of persons this person is supervising.
	 */
	public List<Person> getPersonsISupervise(Person person);

	/**
	 * Returns collection of devices a person is owner of. Includes both default and other
	 * devices.
	 */
	public List<Device> getDevicesIOwn(Person person);

	/**
	 * Returns collection of coverages that person belongs to. Includes all coverages person
	 * is supervisor in, modifier in or is included in one of its scheduling teams.
	 */
	public List<Group> getCoveragesIBelongTo(Person person);

	/**
	 * Returns a map of coverage and all groups it is fed by that person belongs to
	 */
	public Map<Group, Group> getCoveragesIIndirectlyBelongTo(Person person);

	public void addFavouritePersons(String personId, Collection<String> targetPersonsIds);

	public void addFavouritePerson(String personId, String targetPersonId);

	public void addFavouriteCoverages(String personId, Collection<String> coverageIds);

	public void addFavouriteCoverage(String personId, String coverageId);

	public Collection<Group> getFavouriteCoverages(String personId);

	public Collection<Person> getFavouritePersons(String personId);

	public void addCustomAttribute(String targetPersonId, String attributeId);

	public void addCustomAttributes(String targetPersonId, Collection<String> attributeIds);

	public void removeCustomAttribute(String targetPersonId, String attributeId);

	public void removeCustomAttributes(String personId, Collection<String> removedAttributeIds);

	public void addGlobalVacationReplacement(String replacerPersonId, GlobalVacationReplacement gvr);

	public boolean checkIfPhoneLoginExistsForOrg(String phoneLogin, Organization organization, Long personId);

	public void initializePhoneCredential(Person person);

	public boolean checkIfWebLoginExistsForOrg(String webLogin, Long organizationId, Long personId);

	/**
	 * Checks if specified name is already used by existing Person, Team, Group or Device in organization
	 */
	public boolean checkIfTargetNameExistsForOrg(String name, long orgId, long personId);

	/**
	 * Gets number of enabled default devices for the specified person.
	 */
	public int getActiveDefaultDeviceCount(Person person);

	public String getPersonIdByTargetName(Organization organization, String targetName);

	public void setOrderForPersonsDevices(Person person, String[] deviceIds);

	/**
	 * Gets page of persons in organization. Provides support for search
	 * criteria and ordering.
	 */
	public PersonsPage getPageOfPersons(Person requester, Organization organization,
			SearchCriteria criteria, SearchCriteria order, boolean criteriaLogicAnyOf,
			PaginationSettings pagination);

	/**
	 * Gets page of persons in organization. Provides support for search
	 * criteria, ordering, search text, and order field.
	 */
	public PersonsPage getPageOfPersons(Person requester, Organization organization,
			SearchCriteria criteria, SearchCriteria order,
			Collection<String> groupIds, String searchText, String sortField, boolean ascending,
			DefaultAdministrativeGroupImpl administrativeGroup, PaginationSettings pagination);

	/**
	 * Changes targetName of target person.
	 */
	public void changeTargetName(Person person);

	/**
	 * Counts number of enabled persons in the system.
	 */
	public int getSystemActivePersonCount();

	public TimeZone getPersonTimeZone(long personId);

	public Person getPersonByTargetNameInOrg(String targetName, long organizationId);

	/**
	 * Like getPersonByTargetNameInOrg, but the target name must match in case too.
	 */
	public Person getPersonByTargetNameInOrgCS(String targetName, long organizationId);

	public Person getPersonByTargetName(String targetName);

	public Person getPersonByTargetName(Organization organization, String targetName);

	public void saveOrUpdateGlobalVacationReplacement(GlobalVacationReplacement gvr);

	public boolean isPersonOnPhone(Person person);

	public Collection<Person> findPersonWithMatchingCustomField(String fieldValue, Organization organization,
			String customValueId, PredicateOperatorType predicate);

	public Collection<Person> findPersonWithMatchingField(PersonFieldType fieldType, Organization organization,
			String fieldValue, PredicateOperatorType predicate);

	public boolean isLastActiveCompanyAdmin(long personId);

	public boolean usedBySingleRoleUser(long personId);

	public int getNumberOfMobileGatewayUsersByOrg(Organization organization);

	public int getNumberOfMobileGatewayUsersExcluseUserByOrg(long personId, Organization organization);

	public boolean updateAdministrativeGroups(Person person, Collection<AdministrativeGroup> administrativeGroups);

	public boolean isMergedAccount();

	public int getActivePersonCountByOrg(Organization organization);

	public int getNumberOfMobileGatewayUsers();

	public int getNumberOfMobileGatewayUsersExcluseUser(Long personId);
	
	public SymmetricCipher getSymmetricCipher();
}
