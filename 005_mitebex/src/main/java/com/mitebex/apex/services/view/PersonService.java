/*
 * Declares the person-level operations of the view services. They create, load, save and delete
 * Person records and their web and phone credentials. They search and page through people in an
 * organization by text, character, role, permission, administrative group or structured
 * SearchCriteria. They read a person's teams, coverages, devices and favourites, and manage custom
 * attributes and vacation replacements. Persons are addressed by numeric id, String id, external
 * key or target name, depending on the method, and several lookups take the acting Person first so
 * results can be scoped to that actor.
 */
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

public interface PersonService {

    public Person createPerson(Person creator);

    public Person createSuperAdministrator(Person superAdministrator);

    //this creates a company admin without saving to the db
    public Person createCompanyAdmin(Organization org);

    /**
     * Paired with getPerson(String) at 327: a long or int argument binds here, and a null literal
     * can only bind to the String form because a primitive parameter cannot take null.
     */
    public Person getPerson(long personId);

    public Person findPersonWithCustomValueId(long customValueId);

    public Collection<Person>  findPersonWithCustomAttribute(Attribute attribute);

    public Collection<Person>  findPersonWithCustomField(CustomField customField);

    public Collection<Person>  findPersonWithCustomAttributeId(String attributeId);

    public Collection<Person>  findPersonWithCustomFieldId(String customFieldId);

    public Person getPerson(String personId);

    public Person getPersonByExternalKey(long orgId, String externalKey);

    public List<Person> getPersons(List<String> personIds);

    public Collection<Person> getPersonsInSite(Site site);

    public Person saveOrUpdatePerson(final Person person);

    /**
     * The saveOrUpdatePerson overloads build on each other: plain, with an isClone flag, with a
     * map of custom field values keyed by Long id, and with that map plus a WebCredential.
     */
    public Person saveOrUpdatePerson(final Person person, final boolean isClone);

    public Person attachPerson(Person person);

    public void persistPerson(Person person);

    public Person mergePerson(Person person);    

    public void addCustomFieldValues(final Person person, final Map<Long, String> customFieldValues);

    public Person saveOrUpdatePerson(final Person person, final Map<Long, String> customFieldValues);

    public Person saveOrUpdatePerson(final Person person, final Map<Long, String> customFieldValues,
                                     final WebCredential customWebCredential);

    public void deleteWebCredential(Person person);

    public void deletePerson(long personId);

    /**
     * Unlike the two void deletePerson overloads, this one returns a Person.
     */
    public Person deletePersonIfNotSupervisor(long personId);

    public void deletePerson(Person person);

    public List<String> getOwnedDeviceNames(Person person);

    public boolean hasAdminGroupEditPermission(final Person person, final Person targetPerson);

    public boolean hasAdminGroupDeletePermission(final Person person, final Person targetPerson);

    /**
     * The three filterPersonsInOrg overloads take either free text with a character and orderBy, a
     * SearchCriteriaLogic with two criterion collections, or two SearchCriteria objects. Only the
     * first and third expose the fetchTeams flag.
     */
    public List<Person> filterPersonsInOrg(Person person, Organization organization, String character, String orderBy,
		    String searchFor, boolean fetchTeams);

    public List<Person> filterPersonsInOrg(Person person, Organization organization,
			    SearchCriteriaLogic searchCriteriaLogic, Collection<SearchCriterion> searchCriterion,
			    Collection<SearchCriterion> filterCriterion);

    public List<Person> filterPersonsInOrg(Person person, Organization organization,
			    SearchCriteria searchCriteria, SearchCriteria filterCriteria, boolean fetchTeams);

    public List<Person> filterPersonsByCharacter(Person person, Organization organization,
                                                 String beginningWithCharacter);

    public Collection<Person> findPersonsByRole(Person person, Organization organization, final Role role);

	public Collection<Person> findPersonsByAdministrativeGroups(final Person actor, final Organization organization, AdministrativeGroup administrativeGroup);

	public Collection<Person> findPersonsByPermission(Person actor, Organization organization, String perm);

	public boolean personHasPermission(String personId, String perm);

    /**
     * These mirror the filterPersonsInOrg overloads but add a searchField or a sortField. The last
     * form also takes searchAllClusters.
     */
    public List<Person> findPersonsInOrg(Person person, Organization organization, String character, String orderBy,
		    String searchFor, String searchField, boolean fetchTeams);

    public List<Person> findPersonsInOrg(Person person, Organization organization,
			    SearchCriteriaLogic searchCriteriaLogic, Collection<SearchCriterion> searchCriterion,
                                         Collection<SearchCriterion> filterCriterion, final String sortField);

    public List<Person> findPersonsInOrg(Person person, Organization organization,
			    SearchCriteria searchCriteria, SearchCriteria filterCriteria, final String sortField,
			    final boolean searchAllClusters);

    public List<Person> findPersonsByCharacter(Person person, Organization organization,
			    String beginningWithCharacter, String orderBy);

    public Collection<Person> findCompanyAdministrators(Person person, Organization organization);

	public List<Team> getGroupsIBelongTo(Person person);

	public List<Group> getCoveragesISupervise(Person person);

	public List<DynamicTeam> getDynamicTeamsISupervise(Person person);

	public List<Person> getPersonsISupervise(Person person);

	public List<Device> getDevicesIOwn(Person person);
	
	public List<Group> getCoveragesIBelongTo(Person person);
	
	/**
	 * Gets the coverages that the given person does not belong to directly,
	 * but instead belongs to because of nested coverages or teams
	 * @param person The person's coverages to get;
	 * Note: Dynamic Teams should have already been expanded.
	 * @return A map of indirect coverages
	 */
	public Map<Group, Group> getCoveragesIIndirectlyBelongTo(Person person);

    public void addFavouritePersons(String personName, Collection<String> personKeys);

    public void addFavouritePerson(String personName, String personKey);

    public void addFavouriteCoverages(String personName, Collection<String> coverageKeys);

    public void addFavouriteCoverage(String personName, String coverageKey);

    public Collection<Group> getFavouriteCoverages(String personId);

    public Collection<Person> getFavouritePersons(String personId);

    public void addCustomAttribute(String personId, String categoryId);

	public void addCustomAttributes(String personId, Collection<String> categoryIds);

    public void removeCustomAttribute(String personId, String categoryId);

	public void removeCustomAttributes(String person, Collection<String> categoryIds);

	public void addGlobalVacationReplacement(String personName, GlobalVacationReplacement globalReplacement);

	public boolean checkIfPhoneLoginExistsForOrg(String phoneNumber, Organization organization, Long personId);
	
	public void initializePhoneCredential(Person person);

	/**
	 * The ids here are boxed Long and may be null, whereas checkIfTargetNameExistsForOrg below
	 * takes primitive longs that cannot be null.
	 */
	public boolean checkIfWebLoginExistsForOrg(String weblogin, Long organizationId, Long personId);
	
	public boolean checkIfTargetNameExistsForOrg(String targetName, long organizationId, long personId);
	
	public int getActiveDefaultDeviceCount(Person person);
	
	public String getPersonIdByTargetName(Organization organization, String targetName);
	
	public void setOrderForPersonsDevices(Person person, String[] devices);

    /**
     * Both getPageOfPersons overloads return a PersonsPage and take PaginationSettings last. The
     * second also takes explicit user ids, filter text, a sort field, an invert flag and a
     * DefaultAdministrativeGroupImpl.
     */
    public PersonsPage getPageOfPersons(Person person, Organization organization,
                                        SearchCriteria teamCriteria, SearchCriteria searchCriteria, boolean fetchTeams,
                                        PaginationSettings pageSettings);

    public PersonsPage getPageOfPersons(Person person, Organization organization,
                                       SearchCriteria searchCriteria, SearchCriteria filterCriteria, Collection<String> userids,
                                       String filterText, String sortField, boolean isInvert,
                                       DefaultAdministrativeGroupImpl adminGroup, PaginationSettings pageSettings);

    public void changeTargetName(Person person);
    
    public int getSystemActivePersonCount();

    /**
     * Returns java.util.TimeZone, which this file imports, not the model TimeZone type used by
     * OrganizationService.
     */
    public TimeZone getPersonTimeZone(long personId);
	
	/**
	 * Two lookups by target name within an organization id; the second differs only by its CS
	 * suffix. The getPersonByTargetName pair that follows is either unscoped or scoped by an
	 * Organization object.
	 */
	public Person getPersonByTargetNameInOrg(String targetName, long organizationId);
    public Person getPersonByTargetNameInOrgCS(String targetName, long organizationId);
	
	public Person getPersonByTargetName(String targetName);
    public Person getPersonByTargetName(Organization org, String targetName);

    public void saveOrUpdateGlobalVacationReplacement(GlobalVacationReplacement vacationReplacement);
    
    public boolean isPersonOnPhone(Person person);
    
    public Collection<Person> findPersonWithMatchingCustomField(String customFieldName, Organization organization,
                                                                String fieldValue, PredicateOperatorType valueComparator);
    
    public Collection<Person> findPersonWithMatchingField(PersonFieldType fieldType, Organization organization,
                                                          String fieldValue, PredicateOperatorType valueComparator);
    
    public boolean isLastActiveCompanyAdmin(final long personId);
    
    public boolean usedBySingleRoleUser(final long roleId);
    
    public int getNumberOfMobileGatewayUsersByOrg(Organization organization);
    
    /**
     * Takes an org id as a primitive long alongside an Organization, while the unscoped variant
     * further down takes a boxed Long person id.
     */
    public int getNumberOfMobileGatewayUsersExcluseUserByOrg(long orgID, Organization organization);
    
    public boolean updateAdministrativeGroups(final Person actor, Collection<AdministrativeGroup> administrativeGroups);
    
    public boolean isMergedAccount();
    
    public int getActivePersonCountByOrg(Organization org);
    
    public int getNumberOfMobileGatewayUsers();
    
    public int getNumberOfMobileGatewayUsersExcluseUser(Long personId);
    
    public SymmetricCipher getSymmetricCipher();
}
