/*
 * Declares the data-access contract for persons. It covers lookup by id, external key, target name
 * or custom value, plus save, merge and delete. It also covers web, single sign-on, phone and sudo
 * authentication; group, coverage, device and supervision queries; favourites and custom
 * attributes; paged and filtered search; and counts of active, admin and mobile gateway users.
 * Name lookups take an Organization or an organization id, except the one-argument
 * getPersonByTargetName. Authentication calls return an Authentication, while the phone variants
 * return a Person. The check methods report whether a login or target name is already used in an
 * organization and take a person id alongside it.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.model.Authentication;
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
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface PersonDAO {

    /**
     * As an interface field it is implicitly public, static and final, so every user of PersonDAO
     * reads the same fixed int.
     */
    final static int DATA_SYNCHRONIZATION_USER_ID = 18;

    Person getPerson(long personId);

    Person getPersonByExternalKey(long orgId, String externalKey);

    /**
     * Both merge calls return an object of the type passed in.
     */
    Person mergePerson(Person person);

    WebCredential mergeWebCredential(WebCredential webCredential);

    void deleteWebCredentialFromPerson(Person person);

    /**
     * Takes the id of a custom value and returns at most one Person, while the other custom
     * searches return Collections.
     */
    Person findPersonWithCustomValueId(long customValueId);

    Collection<Person> findPersonWithCustomAttribute(Attribute customAttribute);

    Collection<Person> findPersonWithCustomField(CustomField customField);
    
    Collection<Person> findPersonsInOrg(Organization org);

    /**
     * Overload that limits the custom-field search to one organization.
     */
    Collection<Person> findPersonWithCustomField(CustomField customField, Organization org);

    Collection<Person> findPersonWithCustomAttributeId(String customAttributeId);

    Collection<Person> findPersonWithCustomFieldId(String customFieldId);

    /**
     * Person ids are passed as Strings here, not as longs.
     */
    Collection<Person> getPersons(Collection<String> personIds);

    Collection<Person> getPersonsInSite(Site site);

    void saveOrUpdatePerson(Person person);

    Person attachPerson(Person person);

    void persistPerson(Person person);

    void saveOrUpdateGlobalVacationReplacement(GlobalVacationReplacement person);

    /**
     * Three overloads build on each other: login name and password; then a login time; then also
     * an int masterToken. Each returns an Authentication.
     */
    Authentication authenticateWebUser(String loginName, String password);

    Authentication authenticateWebUser(String loginName, String password, long loginTime);

    Authentication authenticateWebUser(String loginName, String password, long loginTime, int masterToken);

    /**
     * Single sign-on names the organization as a String and the user by target, and passes a
     * security token instead of a password.
     */
    Authentication authenticateSSOWebUser(String orgName, String target, String securityToken, long loginTime);

    /**
     * Phone login returns a Person rather than an Authentication. The second overload swaps the
     * login name for a security token and adds a login time.
     */
    Person authenticatePhoneUser(String loginName, String pin);

    Person authenticatePhoneUser(String securityToken, String pin, long loginTime);

    List<Team> getMemberGroups(Person person);

    List<Team> getMemberGroupsByDevice(Person person);

    /**
     * The ids of the groups the person belongs to directly, through an owned device, or through a
     * team that is itself a member of a group.
     */
    List<Long> getDirectAndNestedMemberGroupIds(Person person);

    List<Group> getSupervisedCoverages(Person p);

    List<DynamicTeam> getSupervisedDynamicTeams(Person participant);

    List<Person> getSupervisedPersons(Person p);

    List<Device> getOwnedDevices(Person p);

    void deletePerson(Person person);

    /**
     * Takes one SearchCriteria and, separately, a collection of single SearchCriterion values.
     */
    List<Person> filterPersonsInOrg(Organization org, SearchCriteria filterCriteria, Collection<SearchCriterion> searchCriterions);

    List<Person> findPersonsByRole(OrgRole role);

    /**
     * Favourites address both the person and the favourites by String id, and each kind has a
     * single and a collection overload.
     */
    void addFavouritePersons(String personId, Collection<String> favouritePersonIds);

    void addFavouritePerson(String personId, String favouritePersonId);

    void addFavouriteCoverages(String personId, Collection<String> favouriteCoverageIds);

    void addFavouriteCoverage(String personId, String favouriteCoverageId);

    Collection<Group> getFavouriteCoverages(String personId);

    Collection<Person> getFavouritePersons(String personId);

    /**
     * Custom attributes are added and removed by category external key, with single and collection
     * overloads.
     */
    void addCustomAttribute(String personId, String categoryExternalKey);

    void addCustomAttributes(String personId, Collection<String> categoryExternalKey);

    void removeCustomAttribute(String personId, String categoryExternalKey);

    void removeCustomAttributes(String personId, Collection<String> categoryExternalKey);

    // Person validation methods
    boolean checkIfPhoneLoginExistsForOrg(String phoneLogin, Organization org, Long personId);

    /**
     * Takes boxed Long ids, so null can be passed. checkIfTargetNameExistsForOrg takes primitive
     * longs and cannot receive null. checkIfPhoneLoginExistsForOrg takes an Organization instead
     * of an id.
     */
    boolean checkIfWebLoginExistsForOrg(String webLogin, Long orgId, Long personId);

    boolean checkIfTargetNameExistsForOrg(String targetName, long orgid, long personId);
    
    // Count active people
    int getSystemActivePersonCount();

    /**
     * Returns the person id as a String, not a Person.
     */
    String getPersonIdByTargetName(Organization org, String targetName);  
    
    Collection<Person> findPersonsInAdminGroups(Collection<AdministrativeGroup> administrativeGroups);

    Collection<Person> findPersonsByPermission(Organization org, String permission);

    boolean personHasPermission(String personId, String permission);

    /**
     * Shorter overload of getPageOfPersons. The longer one adds, before the PaginationSettings, a
     * person search criteria, assigned person ids, a team name, an unassigned-groups flag and an
     * administrative group.
     */
    PersonsPage getPageOfPersons(Person currentUser, Organization currentOrg, SearchCriteria searchCriteria, SearchCriteria approvalsPortalCriteria, PaginationSettings pagination);

    PersonsPage getPageOfPersons(Person currentUser, Organization currentOrg, 
            SearchCriteria searchCriteria, SearchCriteria approvalsPortalCriteria, 
            SearchCriteria personSearchCriteria, Collection<String> assignedPersons, String teamName, boolean unassignedGroups,
            DefaultAdministrativeGroupImpl administrativeGroup, PaginationSettings pagination);

    /**
     * The one-argument form takes no organization. The other forms narrow the search by
     * Organization or by organization id.
     */
    Person getPersonByTargetName(String personName);

    Person getPersonByTargetName(Organization org, String personName);
    
    /**
     * Matches a custom field, or a standard field chosen by PersonFieldType, against a value with
     * the given operator, within one organization.
     */
    Collection<Person> findPersonWithMatchingCustomField(String customField, Organization org, String value, PredicateOperatorType operatorType);

    Collection<Person> findPersonWithMatchingField(PersonFieldType personFieldType, Organization org, String value, PredicateOperatorType operatorType);

    int getActiveAdminCount(OrgRole orgRole, long orgId);

    boolean usedBySingleRoleUser(long administrativeGroupId);
    
    /**
     * Per-organization count; the Exclude variant leaves out one person, given by primitive long
     * id.
     */
    int getNumberOfMobileGatewayUsersByOrg(Organization org);
    
    int getNumberOfMobileGatewayUsersExcludeUserByOrg(long personId, Organization org);
    
    boolean containsUserInSearch(Person person, Organization org, SearchCriteria searchCriteria, SearchCriteria approvalsPortalCriteria);
    
    int getNumberOfMergedAccountUsers();
    
    int getActivePersonCountByOrg(Organization org);

    /**
     * Names the organization both by name and by id and takes no password.
     */
    Authentication authenticateSudoLogin(String webLogin, String orgName, long orgId); 

    Person getPersonByTargetNameInOrg(String userName, long orgId);
    
    /**
     * Same parameters as getPersonByTargetNameInOrg, with the CS suffix.
     */
    Person getPersonByTargetNameInOrgCS(String userName, long orgId);

    /**
     * @return the target names of the persons of the organization whose lower-case target name is
     *         one of the given names
     */
    Set<String> getPersonTargetNamesInList(Organization organization, Set<String> lowerTargetNames);

    /**
     * @return the persons of the organization whose lower-case target name is one of the given names
     */
    Set<Person> getPersonsInList(Organization organization, Set<String> lowerTargetNames);

    /**
     * Like getPersonsInList, with the devices, roles and credentials of the persons loaded.
     */
    Set<Person> getPersonsWithRolesAndDevicesInList(Organization organization, Set<String> lowerTargetNames);

    /**
     * @return the given web logins, in lower case, that persons of the organization already use
     */
    Set<String> checkIfWebLoginsExistForOrg(Set<String> webLogins, Long orgId);

    /**
     * @return the persons in any of the administrative groups with the given ids
     */
    List<Person> findPersonsInAdminGroupsByIds(Collection<Long> adminGroupIds);
    
    /**
     * Counts with no organization argument. The exclude variant below takes the person id as a
     * boxed Long, where the per-organization one takes a primitive long.
     */
    int getNumberOfMobileGatewayUsers();
    
    int getNumberOfMobileGatewayUsersExcludeUser(Long personId);

}
