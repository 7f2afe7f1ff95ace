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
 * Person operations over the DAOs and services set through the setters below. Search results are
 * narrowed to what the requesting user may view.
 */
public class PersonServiceImpl extends TelviRoObject implements PersonService {

    /**
     * DAO for Person
     */
    private PersonDAO personDAO;
    
    private GroupDAO groupDAO;

    /**
     * Role management
     */
    private RoleDAO roleDAO;

    /**
     * Custom object management
     */
    private CustomDAO customDAO;

    /** Notification subscription repository. */
    private SubscriptionDAO subscriptionDAO;

    /**
     * Administrative Group management
     */
    private AdministrativeGroupDAO administrativeGroupDAO;
    
    private DeviceService deviceService;

    private NotificationService notificationService;

    /**
     * Enhanced Message management
     */
    private EnhancedMessageDAO enhancedMessageDAO;

    /**
     * Used to check whether a person has a valid contact session.
     */
    private ContactSessionService contactSessionService;

    /**
     * symmetric cipher used to encrypt password custom field values
     */
    private SymmetricCipher symmetricCipher;

    private static final Logger logger = Logger.getLogger(PersonServiceImpl.class);

    /**
     * Create a new {@link Person}.
     *
     * @param loggedInUser
     *            The user requesting to create a person.
     * @return the new Person Object.
     */
    public Person createPerson(Person loggedInUser) {
        return new PersonImpl(getPerson(loggedInUser.getId()));
    }

    /**
     * Create a super administrator
     *
     * @param loggedInUser
     * @return Person a super administrator
     */
    public Person createSuperAdministrator(Person loggedInUser) {
        return new PersonImpl(getPerson(loggedInUser.getId()), true);
    }

    public Person createCompanyAdmin(Organization org) {
        Person companyAdmin = new PersonImpl();
        OrgRole compAdminOrgRole = getRoleDAO().getOrgRoleWithName(org, "COMPANY");
        // Takes the first administrative group tied to the organization's COMPANY role. At least
        // one such group must exist. The site, language and time zone are new empty objects, so
        // their getters return non-null before real values are set.
        AdministrativeGroup compAdminAG = (AdministrativeGroup)getAdministrativeGroupDAO().findAdministrativeGroupByOrgRole(compAdminOrgRole).toArray()[0];
        companyAdmin.addAdministrativeGroup(compAdminAG);
        companyAdmin.setOrganization(org);
        companyAdmin.setCurrentSite(new Site());
        companyAdmin.setPreferredLanguage(new OrgLanguage());
        companyAdmin.setPreferredTimezone(new OrgTimeZone());

        return companyAdmin;
    }

    public Person getPerson(long id) {
        return getPersonDAO().getPerson(id);
    }

    /**
     * A null id gives null. Any other string must parse as a long.
     */
    public Person getPerson(String personId) {
        Person result = null;
        if (personId != null) {
            result = getPerson(Long.parseLong(personId));
        }
        return result;
    }


    /**
     * Get the Person with the CustomValue Object that has the specified ID
     *
     * @param customValueId
     * @return The Person that has the custom value object with the ID, null if no Person has the specified ID
     */
    public Person findPersonWithCustomValueId(long customValueId) {
        return getPersonDAO().findPersonWithCustomValueId(customValueId);
    }

    /**
     * Get all Persons with the specified Custom Attribute
     *
     * @param customAttribute
     * @return Collection of Persons
     */
    public Collection<Person> findPersonWithCustomAttribute(Attribute customAttribute) {
        return getPersonDAO().findPersonWithCustomAttribute(customAttribute);
    }

    /**
     * Get all Persons with the specified Custom Field
     *
     * @param customField
     * @return Collection of Persons
     */
    public Collection<Person> findPersonWithCustomField(CustomField customField) {
        return getPersonDAO().findPersonWithCustomField(customField);
    }

    /**
     * Get all Persons with the custom attribute that has the specified ID
     *
     * @param customAttributeId
     * @return Collection of Persons
     */
    public Collection<Person> findPersonWithCustomAttributeId(String customAttributeId) {
        return getPersonDAO().findPersonWithCustomAttributeId(customAttributeId);
    }

    /**
     * Get all Persons with the custom field that has the specified ID
     *
     * @param customFieldId
     * @return Collection of Persons
     */
    public Collection<Person> findPersonWithCustomFieldId(String customFieldId) {
        return getPersonDAO().findPersonWithCustomFieldId(customFieldId);
    }


    /**
     * Get a list of person domain objects
     *
     * @param personIds
     *            List of Strings that are Person Ids
     * @return
     *         List of domain objects
     */
    public List<Person> getPersons(List<String> personIds) {
        // A null list throws. Ids are parsed in order and the result keeps that order, one entry
        // per id, duplicates included.
        List<Person> personList = new ArrayList<Person>();
        if (personIds == null) {
            throw new TelviRoInvalidArgumentException(
                logString(LogMessages.INVALID_LIST_PER));
        }
        Iterator<String> iter = personIds.iterator();
        while (iter.hasNext()) {
            String s = iter.next();
            Person p = getPerson(Long.parseLong(s));
            personList.add(p);
        }
        return personList;
    }
    
    
    /**
     * 
     * Get all persons in a site
     * 
     * @param site
     *            The site to get persons from
     * @return Collection of persons in the site
     */
    public Collection<Person> getPersonsInSite(Site site) {
        return getPersonDAO().getPersonsInSite(site);
    }
    

    /**
     * Uniqueness is checked only for a credential flagged as modified. An unchanged login is not
     * checked again against the organization. A clash throws before anything is written.
     */
    public Person saveOrUpdatePerson(Person p) {
        //Check if person has phone login and login exists if so throw an exception
        if(p.getPhoneLogin() != null && p.isPhoneCredentialModified()
                && checkIfPhoneLoginExistsForOrg(p.getPhoneLogin(), p.getOrganization(),p.getId())) {
            throw new TelviRoCouldNotSaveOrUpdateException(logString(LogMessages.INVALID_PHONE_LOGIN));
        }
        
        //Check if person has web login and login exists if so throw an exception
        if(p.getWebLogin() != null && p.isWebCredentialModified()
                && checkIfWebLoginExistsForOrg(p.getWebLogin(), p.getOrganization().getId(),p.getId())) {
            throw new TelviRoCouldNotSaveOrUpdateException(logString(LogMessages.INVALID_WEB_LOGIN));
        }
        getPersonDAO().saveOrUpdatePerson(p);
        // The modified flags are cleared only after a successful save, so a later save skips the
        // uniqueness checks unless a credential changes again.
        p.clearCredentialsModified();
        p.ensureCredentials();
        return p;
    }

    public Person saveOrUpdatePerson(Person p, boolean login) {
        return saveOrUpdatePerson(p);
    }

    public void deleteWebCredential(Person p) {
        getPersonDAO().deleteWebCredentialFromPerson(p);
    }

    /**
     * See if any changes are to be made and call persist Person.
     */
    public Person saveOrUpdatePerson(Person p, Map<Long, String> customFieldMap) {
        return saveOrUpdatePerson(p, customFieldMap, null);
    }

    /**
     * A new person is saved first so it is stored before its web credential is replaced and custom
     * values are attached. The final saveOrUpdatePerson runs the login uniqueness checks and
     * clears the credential flags. A null newCredential keeps the current web credential.
     */
    public Person saveOrUpdatePerson(Person p, Map<Long, String> customFieldMap, WebCredential newCredential) {
        if (p.isNew()) {
            getPersonDAO().saveOrUpdatePerson(p);
        }
        if (newCredential != null) {
            deleteWebCredential(p);
            p.setWebCredential(newCredential);
        }
        addCustomFieldValues(p, customFieldMap);
        saveOrUpdatePerson(p);

        return p;
    }

    /**
     * Returns an attached Person via the id in the detached personToMerge.
     *
     * @param p the detached Person object.
     * @return a new attached Person.
     */
    public Person attachPerson(Person p) {
        return getPersonDAO().attachPerson(p);
    }

    /**
     * A new person is saved before being persisted.
     */
    public void persistPerson(Person p) {
        if (p.isNew()) {
            getPersonDAO().saveOrUpdatePerson(p);
        }
        getPersonDAO().persistPerson(p);
    }

    /**
     * Returns an attached Person via the id in the detached personToMerge.
     * See {@link PersonDAO#mergePerson(com.mitebex.apex.model.Person)} for more information on Hibernate merge.
     *
     * @param p the detached Person object.
     * @return a new attached Person, with the details from personToMerge.
     */
    public Person mergePerson(Person p) {
        return getPersonDAO().mergePerson(p);
    }

    /**
     * Set custom field values
     *
     * @param p the person for whom to set custom values
     * @param customFieldMap a map of cutom field values with their ids
     */
    public void addCustomFieldValues(Person p, Map<Long, String> customFieldMap) {

        if(customFieldMap == null) {
            return;
        }

        if(customFieldMap.isEmpty()) {
            p.clearAllCustomValues();
        } else {
            for (final Map.Entry<Long, String> entry : customFieldMap.entrySet()) {
                //an empty value removes the custom value
                if(StringUtility.isEmptyString(entry.getValue())) {
                    p.removeCustomValueForFieldId(entry.getKey());
                    continue;
                }

                // The masked placeholder is honoured only when the person already has a value for
                // the field. A new password value is always encrypted as given.
                CustomValue oldValue = p.getCustomValueObjectForFieldId(entry.getKey());
                if (oldValue != null) {
                    String newValue = entry.getValue();
                    if (oldValue.getCustomField().getEnumType().equals(CustomType.PASSWORD)) {
                        if (newValue.equals("********")) {
                            // the masked placeholder means the password was left unchanged;
                            // skip it so the stored value is not overwritten
                            continue;
                        }
                        try {
                            newValue = getSymmetricCipher().encrypt(newValue);
                        } catch (SymmetricCipherException e) {
                            logger.error("Password field "+oldValue.getCustomField().getName()+" was unable to be encrypted");
                            continue;
                        }
                    }
                    oldValue.setValue(newValue);
                } else {
                    // Only a field with no existing value on the person is loaded here. Its field
                    // id is the map key.
                    CustomField customField = getCustomDAO().getCustomField(entry.getKey().longValue());

                    CustomValue customValue = new CustomValueImpl();
                    customValue.setCustomField(customField);

                    String value = entry.getValue();
                    if (customField.getEnumType().equals(CustomType.PASSWORD)) {
                        try {
                            value = getSymmetricCipher().encrypt(value);
                        } catch (SymmetricCipherException e) {
                            logger.error("Password field "+customField.getName()+" was unable to be encrypted");
                            continue;
                        }
                    }
                    customValue.setValue(value);

                    p.addCustomValue(customValue);
                }
            }
        }
    }

    public void deletePerson(long personId) {
        Person person = getPerson(personId);
        deletePerson(person);
    }

    /**
     * Returns the person when deletion was refused and null when the person was deleted. Deletion
     * is refused if any coverage the person supervises has fewer than two supervisors, as the
     * person would be its only supervisor.
     */
    public Person deletePersonIfNotSupervisor(long personId) {
        Person person = getPerson(personId);

        //doesn't delete the person if a supervised coverage has fewer than two supervisors
        Set<Group> coveragesSupervised = person.getCoveragesSupervised();
        for (Group coverage : coveragesSupervised) {
            if(coverage.getSupervisors().size() < 2) {
                return person;
            }
        }
        deletePerson(person);
        return null;
    }

    /**
     * References to the person are removed before the person itself: team membership, enhanced
     * message recipients, notifications, then owned devices. Only after that is the person row
     * deleted.
     */
    public void deletePerson(Person person) {
        //Remove teams
        Collection<Team> teams = getGroupsIBelongTo(person);
        for(Team group : teams) {
            group.removeMember(person);
        }

        // Remove all enhanced messages referencing this person.
        getEnhancedMessageDAO().orphanRecipientEnhancedMessages(person);

        // Remove all notifications referencing this person.
        getNotificationService().delinkPersonNotifications(person);


        //Delete devices
        Set<Device> devices = new HashSet<Device>(person.getOwnedDevices());
        for(Device device : devices) {
            getDeviceService().deleteDevice(device);
        }

        getPersonDAO().deletePerson(person);
    }

    public boolean hasAdminGroupEditPermission(Person user, Person person) {
        return user.hasEditAdminGroupPermission(person);
    }

    public boolean hasAdminGroupDeletePermission(Person user, Person person) {
        return user.hasDeleteAdminGroupPermission(person);
    }

    /**
     * get list of Names of devices owned by the specified person
     *
     * @param p a person who owns the devices
     * @return Strings of names of devices
     */
    public List<String> getOwnedDeviceNames(Person p) {
        return p.getOwnedDeviceNames();
    }

    /**
     * Get the list of devices the specified person owns
     *
     * @param p a person who owns the devices
     * @return a List of Device Objects owned by the Person.
     */
    public List<Device> getDevicesIOwn(Person p) {
        return getPersonDAO().getOwnedDevices(p);
    }

    /**
     * Get the list of groups the specified person is a member of
     *
     * @param p a person who is a member of the groups
     * @return a List of Group Objects the Person belongs to.
     */
    public List<Team> getGroupsIBelongTo(Person p) {
        return getPersonDAO().getMemberGroups(p);
    }
    
    /**
     * Collects the owning coverage of each team the person is in, first directly and then through
     * devices. Each coverage appears once, in first-seen order. For example, teams A1 and A2 of
     * coverage A plus device team B1 give [A, B].
     */
    public List<Group> getCoveragesIBelongTo(Person p) {
        
        // Get the teams this person belongs to directly
        List<Team> groups = getPersonDAO().getMemberGroups(p);
        
        // Find the corresponding parent coverages
        List <Group> coverages = new ArrayList<Group>(groups.size());
        
        for (Iterator<Team> j = groups.iterator(); j.hasNext();) {
            Group cov = j.next().getOwner();
            if(!coverages.contains(cov))
                coverages.add(cov);
        }
        
        // And now the case where the person belongs to the coverage thru devices
        List<Team> deviceGroups = getPersonDAO().getMemberGroupsByDevice(p);
        
        for (Iterator<Team> j = deviceGroups.iterator(); j.hasNext();) {
            Group cov = j.next().getOwner();
            if(!coverages.contains(cov))
                coverages.add(cov);
        }

        return coverages;
    }

    public Map<Group, Group> getCoveragesIIndirectlyBelongTo(Person p) {
        return getGroupDAO().getCoveragesIIndirectlyBelongTo(p);
    }
    
    /**
     * Get the list of coverages a person supervises. This currently does NOT
     * have security checks added yet
     *
     * @param p a person who is supervising the coverages
     * @return List of Coverages that the person supervises
     */
    public List<Group> getCoveragesISupervise(Person p) {
        return getPersonDAO().getSupervisedCoverages(p);
    }
    
    /**
     * Get the list of dynamic teams a person supervises. This currently does NOT
     * have security checks added yet
     *
     * @param p a person who is supervising the dynamic teams
     * @return List of dynamic teams that the person supervises
     */
    public List<DynamicTeam> getDynamicTeamsISupervise(Person p) {
        return getPersonDAO().getSupervisedDynamicTeams(p);
    }

    /**
     * get a list of persons who are supervised by the specificed person. This
     * currently does NOT have permission checking
     *
     * @param p a person who is supervising the persons
     * @return List of Persons that are supervised by the person specified
     */
    public List<Person> getPersonsISupervise(Person p) {
        return getPersonDAO().getSupervisedPersons(p);
    }

    /**
     * Get the collection of other persons who are members in the same
     * administrative groups as the user.
     *
     * @param user
     *            the user searching for persons
     * @param org
     *            the organization user belongs to; any persons returned must be
     *            in this org
     * @param searchText
     *            the string to search on
     * @param searchType
     *            the type of search (begins with, contains, etc)
     * @param searchField
     *            the field on which to search(first name, last name)
     * @return List of person objects
     */
    public List<Person> filterPersonsInOrg(Person user,
            Organization org,
            String searchType,
            String searchField,
            String searchText,
            boolean filterActive) {
        // ANY logic over a set of at most one criterion. When searchText is empty the set passed
        // to the DAO is empty. searchField and searchType must match a constant name of
        // PersonSearchFieldName and SearchType exactly. They are only read when searchText is not
        // empty.
        SearchCriteria criteria = new HibernateSearchCriteriaImpl();
        criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
        Set<SearchCriterion> criteriaElements = new HashSet<SearchCriterion>();
        
        /*
         * If no text is set, then don't add a search criterion for text search
         */
        if (!StringUtility.isEmptyString(searchText)) {
            SearchCriterion textCritElement = new BasicSearchCriterionImpl();
            textCritElement.setSearchFieldName(PersonSearchFieldName.valueOf(searchField).getAccessorName());
            textCritElement.setOperator(SearchType.valueOf(searchType));
            textCritElement.setValue(searchText);
            criteriaElements.add(textCritElement);
        }
        criteria.setSearchCriterion(criteriaElements);
        List<Person> results = getPersonDAO().filterPersonsInOrg(org, criteria, null);

        if (filterActive) {
            // filter participants by the user administrative group
            filterActivePersonsForView(user, results);
        } else {
            // filter participants by the user administrative group
            filterPersonsForView(user, results);
        }

        return results;
    }
    
    public List<Person> filterPersonsInOrg(Person user,
            Organization org,
            SearchCriteriaLogic searchLogic,
            Collection<SearchCriterion> initialCriterion,
            Collection<SearchCriterion> customFieldValues) {
        SearchCriteria criteria = new HibernateSearchCriteriaImpl();

        criteria.setSearchCriteriaLogic(searchLogic);

        criteria.setSearchCriterion(initialCriterion);

        List<Person> results = getPersonDAO().filterPersonsInOrg(org, criteria, customFieldValues);

        // filter participants by the user administrative group
        filterPersonsForView(user, results);
        return results;
    }

    /**
     * Get the collection of other persons who are members in the same
     * administrative groups as the user.
     *
     * @param user
     *            the user searching for persons
     * @param org
     *            the organization user belongs to; any persons returned must be
     *            in this org
     * @param searchText
     *            the string to search on
     * @param searchType
     *            the type of search (begins with, contains, etc)
     * @param searchField
     *            the field on which to search(first name, last name)
     * @param permission
     *            the permission the persons being returned must have
     * @return List of person objects
     */
    public List<Person> findPersonsInOrg(Person user,
                                         Organization org,
                                         String searchType,
                                         String searchField,
                                         String searchText,
                                         String permission,
                                         boolean filterActive) {
        // The search result is intersected with the persons who hold the permission. Result order
        // follows the search, and matching relies on Person equality.
        List<Person> results = filterPersonsInOrg(user, org,
            searchType, searchField, searchText,filterActive);
        Collection<Person> permissiblePersons = findPersonsByPermission(user, org, permission);

        results.retainAll(permissiblePersons);

        return results;
    }

    public List<Person> findPersonsInOrg(Person user,
            Organization org,
            SearchCriteriaLogic searchLogic,
            Collection<SearchCriterion> initialCriterion,
            Collection<SearchCriterion> customFieldValues,
            String permission) {

        List<Person> results = filterPersonsInOrg(user, org, searchLogic, initialCriterion, customFieldValues);
        Collection<Person> permissiblePersons = findPersonsByPermission(user, org, permission);

        results.retainAll(permissiblePersons);

        return results;
    }

    public List<Person> findPersonsInOrg(Person user,
            Organization org,
            SearchCriteria initialCriteria,
            SearchCriteria customFieldCriteria,
            String permission,
            boolean filterActive) {

        List<Person> results = filterPersonsInOrg(user, org, initialCriteria, customFieldCriteria,filterActive);
        Collection<Person> permissiblePersons = findPersonsByPermission(user, org, permission);

        results.retainAll(permissiblePersons);

        return results;
    }

    public List<Person> findPersonsByCharacter(Person user,
                                               Organization org,
                                               String character,
                                               String permission) {

        List<Person> results = filterPersonsByCharacter(user, org, character);
        Collection<Person> permissiblePersons = findPersonsByPermission(user, org, permission);

        results.retainAll(permissiblePersons);

        return results;
    }

    public List<Person> filterPersonsInOrg(Person user,
            Organization org,
            SearchCriteria initialCriteria,
            SearchCriteria customFieldCriteria,
            boolean filterActive) {

        // customFieldCriteria must be non-null, as its criteria are read directly.
        List<Person> results = getPersonDAO().filterPersonsInOrg(org, initialCriteria, customFieldCriteria.getSearchCriterion());
        if(filterActive) {
            filterActivePersonsForView(user, results);
        } else {
            filterPersonsForView(user, results);
        }
        return results;
    }

    /**
     * Get the collection of other persons who are members in the same
     * administrative groups as the user and begin with the given character
     *
     * @param user
     *            the user searching for persons
     * @param org
     *            the organization user belongs to; any persons returned must be
     *            in this org
     * @param character
     *
     * @return List of person objects
     */
    public List<Person> filterPersonsByCharacter(Person user,
            Organization org,
            String character) {

        // Criteria here use ALL logic with a single criterion: last name begins with the given
        // character.
        SearchCriteria criteria = new HibernateSearchCriteriaImpl();
        Collection<SearchCriterion> criteriaElements = new HashSet<SearchCriterion>();

        SearchCriterion textCritElement = new BasicSearchCriterionImpl();
        textCritElement.setSearchFieldName(PersonSearchFieldName.LAST_NAME.getAccessorName());
        textCritElement.setOperator(SearchType.BEGINS_WITH);
        textCritElement.setValue(character);
        criteriaElements.add(textCritElement);
        criteria.setSearchCriterion(criteriaElements);
        criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);

        List<Person> results = getPersonDAO().filterPersonsInOrg(org, criteria, null);

        // filter participants by the user administrative group
        filterPersonsForView(user, results);

        return results;
    }



    /**
     * Get the collection of persons who have the
     * role specified; a user must have access via the administrative group they have with their organization role and
     * permission to view the other person and the person must have the specified organizational role
     *
     * @param user    User attempting to view persons
     * @param org       User's organization
     * @param role     the desired role a person must have
     * @return Collection of person objects who have the role specified
     */
    public Collection<Person> findPersonsByRole(Person user, Organization org, Role role) {
        // An organization without an org role for this role yields an empty list rather than a DAO
        // query.
        final OrgRole orgRole = getRoleDAO().getOrgRoleByRoleOrganization(org, role);
        if (orgRole == null) {
            return new ArrayList<Person>();
        }
        Collection<Person> persons = getPersonDAO().findPersonsByRole(orgRole);
        filterPersonsForView(user, persons);
        return persons;
    }

    /**
     * Get the collection of other persons who have a permission; this should typically be used for
     * getting persons who belong to a user's administrative group for the permission
     *
     * @param user    User attempting to view persons
     * @param org       User's organization
     * @param permission     the desired rights a person must have
     * @return Collection of person objects who have the permission specified
     */
    public Collection<Person> findPersonsByPermission(Person user, Organization org, String permission) {
        Collection<Person> persons =  getPersonDAO().findPersonsByPermission(org, permission);
        filterPersonsForView(user, persons);
        return persons;
    }

    /**
     * Method for determine if a person has the specified permission.
     *
     * @param permission    the permission to check
     * @param targetName    the permission's target name.
     * @return boolean
     */
    public boolean personHasPermission(String targetName, String permission) {
        return getPersonDAO().personHasPermission(targetName, permission);
    }

    /**
     * Find Persons that belong to administrative Groups
     *
     * @param user User attempting to view persons
     * @param org       User's organization
     * @param adminGroup        the administrative group
     * @return Collection of Persons in the administrative group
     */
    public Collection<Person> findPersonsByAdministrativeGroups(Person user, Organization org, AdministrativeGroup adminGroup) {
        // A null group gives an empty list. Otherwise the filtered result is returned in a new
        // ArrayList.
        if (adminGroup == null) {
            return new ArrayList<Person>();
        }
        List<AdministrativeGroup> adminGroupArray = new ArrayList<AdministrativeGroup>();
        adminGroupArray.add(adminGroup);
        Collection<Person> persons = getPersonDAO().findPersonsInAdminGroups(adminGroupArray);
        filterPersonsForView(user, persons);
        return new ArrayList<Person>(persons);
    }

    /**
     * Get the collection of all persons in the user's organization who are
     * company administrators; a user must have access via administrative group
     * they have with their organization role and permission to view the company
     * administrator
     *
     * @param user    User attempting to view persons
     * @param org       User's organization
     * @return Collection of person objects who have the company administrativerole
     */
    public Collection<Person> findCompanyAdministrators(Person user, Organization org) {
        Role companyAdminRole = getRoleDAO().getRoleByName("COMPANY");
        Collection<Person> companyAdmins;
        companyAdmins = findPersonsByRole(user, org, companyAdminRole);
        filterPersonsForView(user, companyAdmins);
        return companyAdmins;

    }

    /**
     * Filter the persons that user is not suppose to see
     *
     * @param user    User attempting to view persons
     * @param persons    Persons to be filtered
     */
    private void filterPersonsForView(Person user, Collection<Person> persons) {
        filterPersons(user, persons, false);
    }

    /**
     * Filter the persons that user is not suppose to see, and inactive persons
     *
     * @param user    User attempting to view persons
     * @param persons    Persons to be filtered
     */
    private void filterActivePersonsForView(Person user, Collection<Person> persons) {
        filterPersons(user, persons, true);
    }

    /**
     * Removes, in place, every person the user may not see, so the collection must support
     * Iterator.remove. A null user empties the collection, so nothing is shown without a viewer.
     * The checks run in order and the first match removes the entry. Inactive persons go only when
     * activeOnly is set. A user who is not a super administrator never sees a super administrator
     * who is not also a company administrator. Super and company administrators skip the
     * administrative group check. Any other user must hold use, view or edit administrative group
     * permission over the person.
     */
    private void filterPersons(Person user, Collection<Person> persons, boolean activeOnly) {
        if (user == null) {
            persons.clear();
            return;
        }

        if (persons == null) {
            return;
        }

        Iterator<Person> iter = persons.iterator();

        while (iter.hasNext()) {
            Person nextPerson = iter.next();

            if (nextPerson.isActive() == false && activeOnly) {
                iter.remove();
            } else if (user.isSuperAdmin() == false
                    && nextPerson.isSuperAdmin() == true
                    && nextPerson.isCompanyAdmin() == false) {
                iter.remove();
            } else if(nextPerson.getId() == 18 ) { // the person with ID 18 is never listed
                iter.remove();
            } else if (user.isSuperAdmin() == false && user.isCompanyAdmin() == false) {
                // filter participants by the user administrative group
                if (!(user.hasUseAdminGroupPermission(nextPerson) ||
                        user.hasViewAdminGroupPermission(nextPerson) ||
                        user.hasEditAdminGroupPermission(nextPerson))) {
                    iter.remove();
                }
            }
        }
    }
    
    /**
     * @see com.mitebex.apex.services.view.PersonService#addFavouritePersons
     */    
    public void addFavouritePersons(String personId, Collection<String> favoritePersonIds) {
        Person currentPerson = getPerson(personId);
        for(String favId : favoritePersonIds) {
            Person favPerson = getPerson(favId);
            currentPerson.addFavouritePerson(favPerson);                
        }
    }

    /**
     * @see com.mitebex.apex.services.view.PersonService#addFavouritePerson
     */    
    public void addFavouritePerson(String personId, String favoritePersonId) {
        Person currentPerson = getPerson(personId);
        Person favPerson = getPerson(favoritePersonId);
        currentPerson.addFavouritePerson(favPerson);                
    }
    
    /**
     * @see com.mitebex.apex.services.view.PersonService#addFavouriteCoverages
     */    
    public void addFavouriteCoverages(String personId, Collection<String> coverageIds) {
        Person currentPerson = getPerson(personId);
        for(String favId : coverageIds) {
            // Each coverage id must parse as a long.
            long idAsNumber = Long.parseLong(favId);
            Group favCoverage = getGroupDAO().getCoverage(idAsNumber);
            currentPerson.addFavouriteCoverage(favCoverage);                
        }
    }

    /**
     * @see com.mitebex.apex.services.view.PersonService#addFavouriteCoverage
     */    
    public void addFavouriteCoverage(String personId, String favoriteCoverageId) {
        Person currentPerson = getPerson(personId);
        long idAsNumber = Long.parseLong(favoriteCoverageId);
        Group favCoverage = getGroupDAO().getCoverage(idAsNumber);
        currentPerson.addFavouriteCoverage(favCoverage);                
    }
    
    /**
     * @see com.mitebex.apex.services.view.PersonService#getFavouriteCoverages
     */        
    public Collection<Group> getFavouriteCoverages(String personId) {
        return getPersonDAO().getFavouriteCoverages(personId);
    }
    
    /**
     * @see com.mitebex.apex.services.view.PersonService#getFavouritePersons
     */    
    public Collection<Person> getFavouritePersons(String personId) {
        return getPersonDAO().getFavouritePersons(personId);
    }
    
    /**
     * Adds attribute for the given person
     * 
     * @param personId
     *            id of the person
     * @param attribute
     *            Attribute to add
     */
    public void addCustomAttribute(String personId, String attribute) {
        getPersonDAO().addCustomAttribute(personId, attribute);
    }

    /**
     * Adds attributes for the given person
     * 
     * @param personId
     *            id of the person
     * @param attributes
     *            Set of attributes to add
     */
    public void addCustomAttributes(String personId, Collection<String> attributes) {
        getPersonDAO().addCustomAttributes(personId, attributes);
    }

    /**
     * Removes attribute for the given person
     * 
     * @param personId
     *            id of the person
     * @param attributeId
     *            Attribute to remove
     */
    public void removeCustomAttribute(String personId, String attributeId) {
        getPersonDAO().removeCustomAttribute(personId, attributeId);
    }

    /**
     * Removes attributes for the given person
     * 
     * @param personId
     *            id of the person
     * @param attributeIds
     *            Set of attributes to remove
     */
    public void removeCustomAttributes(String personId, Collection<String> attributeIds) {
        getPersonDAO().removeCustomAttributes(personId, attributeIds);
    }

    /**
     * Add a global vacation replacement for a Person
     * 
     * @param personId
     *            id of the person
     * @param globalVacation
     *            the vacation to add
     */
    public void addGlobalVacationReplacement(String personId, GlobalVacationReplacement globalVacation) {
        // The replacement is saved before it is added to its vacationer, and the person is taken
        // from the replacement, not from personId.
        ensureValidParameter(globalVacation);
        if(globalVacation != null) {
            this.saveOrUpdateGlobalVacationReplacement(globalVacation);
            Person person = globalVacation.getVacationer();
            person.addVacationReplacement(globalVacation);
        }
    }

    /**
     * Saves or updates a vacation replacement
     *
     * @param globalVacation
     *           the vacation to save or update
     */
    public void saveOrUpdateGlobalVacationReplacement(GlobalVacationReplacement globalVacation) {
        getPersonDAO().saveOrUpdateGlobalVacationReplacement(globalVacation);
    }

    /**
     *  Returns the count of defaul devices that are active
     */
    public int getActiveDefaultDeviceCount(Person user) {
        // Counts owned devices that are both emergency devices and ACTIVE.
        int count = 0;
        this.ensureValidParameter(user);

        Set<Device> devices = user.getOwnedDevices();
        for(Iterator<Device> i = devices.iterator(); i.hasNext();) {
            Device dev = i.next();
            if(dev.isEmergencyDevice() &&
                    dev.getStatus().equals(DeviceStatus.ACTIVE)) {
                count++;
            }
        }

        return count;
    }

    public boolean checkIfPhoneLoginExistsForOrg(String phoneLogin, Organization company, Long personId) {
        return getPersonDAO().checkIfPhoneLoginExistsForOrg(phoneLogin, company, personId);
    }

    /**
     * Picks the first phone login in the organization that no other person holds, starting from
     * the person's own id and counting up. For example, id 42 with "42" and "43" already taken
     * gives "44". The same string becomes both the login and the password. The person must already
     * have an id, so call this after the first save.
     */
    public void initializePhoneCredential(Person person) {
        Long defaultPhoneCredential = person.getId();
        while(checkIfPhoneLoginExistsForOrg(defaultPhoneCredential.toString(),
                person.getOrganization(), person.getId())) {
            defaultPhoneCredential += 1;
        }
        person.setPhoneLogin(defaultPhoneCredential.toString());
        person.setPhonePassword(defaultPhoneCredential.toString());
    }

    public boolean checkIfWebLoginExistsForOrg(
            String webLogin, Long companyId, Long personId) {
        return getPersonDAO().checkIfWebLoginExistsForOrg(webLogin, companyId, personId);
    }

    
    public int getSystemActivePersonCount() {
        return getPersonDAO().getSystemActivePersonCount();
    }

    /**
     * Get the id of the person with a given target name
     */
    public String getPersonIdByTargetName(Organization org, String targetName) {
        String id = null;
        if (targetName != null) {
            id = getPersonDAO().getPersonIdByTargetName(org, targetName);
        }
        return id;
    }

    /**
     * Sets the order for the person's devices
     * @param p the person we want to change the devices' order
     * @param deviceIds the device ids in the new order
     */
    public void setOrderForPersonsDevices(final Person p, final String[] deviceIds) {
        // Changes are made on the merged, attached copy and saved from it. The passed person is
        // not updated. Each device's sequence becomes the index of its id in deviceIds. For
        // example, ["7","3"] sets device 7 to 0 and device 3 to 1. Devices not listed keep their
        // old sequence. A repeated id takes its last index. Every entry must parse as a long.
        Person persistedPerson = getPersonDAO().mergePerson(p);
        Set orderedDevices = persistedPerson.getOwnedDevices();

        // set the new ordering
        for(Object o : orderedDevices) {
            Device dev = (Device) o;
            long id = dev.getId();
            for(int i=0;i<deviceIds.length;i++) {
                if (id==Long.parseLong(deviceIds[i])) {
                    dev.setSequence(i);
                }
            }
        }
        getPersonDAO().saveOrUpdatePerson(persistedPerson);
    }

    /**
     * Passes a spring defined personDAO
     *
     * @param dao the DAO to pass in
     */
    public void setPersonDAO(PersonDAO dao) {
        this.personDAO = dao;
    }

    /**
     * Get the person DAO
     *
     * @return PersonDAO
     */
    protected PersonDAO getPersonDAO() {
        return this.personDAO;
    }

    /**
     * 
     * @return The Role DAO
     */
    private RoleDAO getRoleDAO() {
        return roleDAO;
    }

    /**
     * Set the RoleDAO
     * 
     * @param roleDAO
     *            the DAO to use
     */
    public void setRoleDAO(RoleDAO roleDAO) {
        this.roleDAO = roleDAO;
    }

    /**
     * 
     * @return The Custom Object DAO
     */
    public CustomDAO getCustomDAO() {
        return customDAO;
    }

    /**
     * Set the CustomDAO
     * 
     * @param customDAO
     *            the DAO to use
     */
    public void setCustomDAO(CustomDAO customDAO) {
        this.customDAO = customDAO;
    }    
    
    /**
     * Gets the AdministrativeGroupDAO
     * @return the DAO for AdministrativeGroups
     */
    public AdministrativeGroupDAO getAdministrativeGroupDAO() {
        return administrativeGroupDAO;
    }

    /**
     * Set the Administrative Group DAO
     * @param administrativeGroupDAO the DAO to use for administrative groups
     */
    public void setAdministrativeGroupDAO(AdministrativeGroupDAO administrativeGroupDAO) {
        this.administrativeGroupDAO = administrativeGroupDAO;
    }

    /**
     * Gets the GroupDAO
     */
    public GroupDAO getGroupDAO() {
        return groupDAO;

    }

    /**
     * Set the GroupDAO
     * @param groupDAO the DAO
     */
    public void setGroupDAO(GroupDAO groupDAO) {
        this.groupDAO = groupDAO;
    }
    
    public DeviceService getDeviceService() {
        return deviceService;
    }
    
    public void setDeviceService(DeviceService service) {
        this.deviceService = service;
    }

    /**
     * Sets the {@link EnhancedMessageDAO} backing this PersonServiceImpl.
     *
     * @param enhancedMessageDAO The DAO backing this service.
     */
    public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
        this.enhancedMessageDAO = enhancedMessageDAO;
    }

    /**
     * Gets the {@link EnhancedMessageDAO} backing this PersonServiceImpl.
     *
     * @return The DAO backing this service.
     */
    public EnhancedMessageDAO getEnhancedMessageDAO() {
        return enhancedMessageDAO;
    }

    /**
     * The set the {@link ContactSessionService} backing this PersonService.
     *
     * @param contactSessionService The ContactSessionService to be set.
     */
    public void setContactSessionService(ContactSessionService contactSessionService) {
        this.contactSessionService = contactSessionService;
    }

    /**
     * Gets the {@link ContactSessionService} backing this PersonServiceImpl.
     *
     * @return The ContactSessionService backing this PersonService.
     */
    public ContactSessionService getContactSessionService() {
        return contactSessionService;
    }

    /**
     * Get a person by external key and organization
     */
    public Person getPersonByExternalKey(long orgId, String externalKey) {
        PersonDAO personDAO = getPersonDAO();
        Person person = personDAO.getPersonByExternalKey(orgId, externalKey);

        if (person != null) {
            // touches the loaded person; the result is not used
            person.hashCode();
        }

        return person;
    }

    public PersonsPage getPageOfPersons(Person user,
            Organization org,
            SearchCriteria initialCriteria,
            SearchCriteria customFieldCriteria,
            Collection<String> excludedPersonIds,
            String permission,
            String memberOfGroupName,
            boolean filterActive, DefaultAdministrativeGroupImpl role,
            PaginationSettings paginationSettings) {

        // When a group name is given but the coverage is missing or has no team members, ALL logic
        // cannot be met, so null is returned instead of a page. With any other logic the search
        // goes on without a membership criterion. initialCriteria must be non-null whenever a
        // group name is given.
        Group group = null;
        if (!StringUtility.isEmptyString(memberOfGroupName)) {
            group = getGroupDAO().getCoverageByTargetName(org, memberOfGroupName);
            if (group == null || !group.hasTeamMembers()) {
                if (initialCriteria.getSearchCriteriaLogic() == SearchCriteriaLogic.ALL) {
                    return null;
                }
            }
        }
        SearchCriteria memberOfCriteria = getMemberOfCriteria(group);

        return getPersonDAO().getPageOfPersons(user,
                org,
                initialCriteria,
                customFieldCriteria,
                memberOfCriteria,
                excludedPersonIds,
                permission,
                filterActive,
                role,
                paginationSettings);
    }

    @Override
    public PersonsPage getPageOfPersons(Person user,
            Organization org,
            SearchCriteria initialCriteria,
            SearchCriteria customFieldCriteria,
            boolean filterActive, PaginationSettings paginationSettings) {

        return getPersonDAO().getPageOfPersons(user,
                org,
                initialCriteria,
                customFieldCriteria,
                null,
                null,
                null,
                filterActive,
                null,
                paginationSettings);
    }

    /**
     * Builds one IN criterion per team owned by the coverage, joined with ANY, so membership in
     * any one team matches. Returns null when there is no group or it has no team members, meaning
     * no membership filter.
     */
    private SearchCriteria getMemberOfCriteria(Group group) {
        if (group != null && group.hasTeamMembers()) {
            SearchCriteria criteria = new HibernateSearchCriteriaImpl();
            criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
            for (Team team : group.getOwnedTeams()) {
                BasicSearchCriterionImpl basicCriterion = new BasicSearchCriterionImpl();
                basicCriterion.setSearchFieldName(PersonSearchFieldName.GROUP_MEMBER.getAccessorName());
                basicCriterion.setOperator(SearchType.IN);
                basicCriterion.setValue(team);
                criteria.addSearchCriterion(basicCriterion);
            }
            return criteria;
        } else {
            return null;
        }
    }

    /** @return the notificationService */
    public NotificationService getNotificationService() {
        return notificationService;
    }

    /** @param n the notificationService to set */
    public void setNotificationService(NotificationService n) {
        notificationService = n;
    }

    @Override
    public void changeTargetName(Person person){
        // Copies the person's target name onto each owned device. Nothing is saved here.
        for(Device d : person.getOwnedDevices()){
            d.setTargetName(person.getTargetName());
        }
    }

    /**
     * Returns null when no person has the id. A found person must have a preferred time zone.
     */
    @Override
    public TimeZone getPersonTimeZone(long id){
        final Person person = getPerson(id);
        if(person == null){
            return null;
        }
        return person.getPreferredTimezone().getTimeZone();
    }
    
    /**
     * Get a person by targetName and organization
     */
    @Override
    public Person getPersonByTargetNameInOrg(String targetName, long orgId) {
        Person person = null;
        if (targetName != null) {
            person = getPersonDAO().getPersonByTargetNameInOrg(targetName, orgId);
        }
        return person;
    }
    
    /**
     * Get a person by targetName and organization
     */
    @Override
    public Person getPersonByTargetNameInOrgCS(String targetName, long orgId) {
        Person person = null;
        if (targetName != null) {
            person = getPersonDAO().getPersonByTargetNameInOrgCS(targetName, orgId);
        }
        return person;
    }

    /**
     * Get a person by targetName
     */
    @Override
    public Person getPersonByTargetName(String targetName) {
        Person person = null;
        if (targetName != null) {
            person = getPersonDAO().getPersonByTargetName(targetName);
        }
        return person;
    }

    /**
     * Get a person by targetName and organization
     */
    @Override
    public Person getPersonByTargetName(Organization org, String targetName) {
        Person person = null;
        if (targetName != null) {
            person = getPersonDAO().getPersonByTargetName(org, targetName);
        }
        return person;
    }

    @Override
    public boolean isPersonOnPhone(Person person) {
        return getContactSessionService().isSessionValid(person);
    }

    @Override
    public boolean checkIfTargetNameExistsForOrg(
            String targetName, long orgId, long personId) {
        return getPersonDAO().checkIfTargetNameExistsForOrg(targetName, orgId, personId);
    }

    /**
     * Retrieves the {@link SubscriptionDAO} that backs this service.
     *
     * @return The SubscriptionDAO that backs this service.
     */
    public SubscriptionDAO getSubscriptionDAO() {
        return subscriptionDAO;
    }

    /**
     * Sets the {@link SubscriptionDAO} that backs this service.
     *
     * @param subscriptionDAO The SubscriptionDAO that backs this service.
     */
    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
        this.subscriptionDAO = subscriptionDAO;
    }


    /**
     * Returns a collection of {@link com.mitebex.apex.model.Person} objects that have matching
     * {@link com.mitebex.apex.model.CustomValueImpl}s for the custom field type and value passed in.
     * @param customFieldName - name of the custom field to be matched.
     * @param org - the company of the recipients to look for
     * @param fieldValue - the field value to look for
     * @param operator - the search operator to be used
     * @return collection of People
     */
    public Collection<Person> findPersonWithMatchingCustomField(
            String customFieldName, Organization org, String fieldValue, PredicateOperatorType operator) {
        return getPersonDAO().findPersonWithMatchingCustomField(customFieldName, org, fieldValue, operator);
    }

    public Collection<Person> findPersonWithMatchingField(PersonFieldType fieldType,
            Organization org, String fieldValue, PredicateOperatorType operator) {
        return getPersonDAO().findPersonWithMatchingField(fieldType, org, fieldValue, operator);
    }

    /**
     * The count excludes personId, so true means no other active person holds the COMPANY role in
     * this person's organization. The person must exist.
     */
    @Override
    public boolean isLastActiveCompanyAdmin(long personId){
        Person user = getPerson(personId);
        final Role companyAdminRole = getRoleDAO().getRoleByName("COMPANY");
        OrgRole orgRole = getRoleDAO().getOrgRoleByRoleOrganization(user.getOrganization(), companyAdminRole);
        int count = getPersonDAO().getActiveAdminCount(orgRole, personId);
        if(count > 0) {
            return false;
        }

        return true;
    }

    public boolean usedBySingleRoleUser(final long id){
        return getPersonDAO().usedBySingleRoleUser(id);
    }

    /** @return the symmetricCipher */
    public SymmetricCipher getSymmetricCipher() {
        return symmetricCipher;
    }

    /** @param cipher the symmetricCipher to set */
    public void setSymmetricCipher(SymmetricCipher cipher) {
        symmetricCipher = cipher;
    }

    @Override
    public int getNumberOfMobileGatewayUsersByOrg(Organization org){
        return getPersonDAO().getNumberOfMobileGatewayUsersByOrg(org);
    }

    @Override
    public int getNumberOfMobileGatewayUsersExcluseUserByOrg(long personId, Organization org) {
        return getPersonDAO().getNumberOfMobileGatewayUsersExcludeUserByOrg(personId, org);
    }

    /**
     * Company administrators keep their supervised groups and persons. Anyone else keeps
     * supervised groups only if one of the new administrative groups grants GroupSupervisor.
     * Supervised persons are kept only if one grants PersonSupervisor.
     */
    @Override
    public boolean updateAdministrativeGroups(Person p, Collection<AdministrativeGroup> roles) {
        boolean removeSupervisedGroups = !p.isCompanyAdmin();
        boolean removeSupervisedPersons = !p.isCompanyAdmin();

        for (AdministrativeGroup role : roles) {
            if(getAdministrativeGroupDAO().adminGroupContainsPermission(role, "ability.act.GroupSupervisor")) {
                removeSupervisedGroups = false;
            }
            if(getAdministrativeGroupDAO().adminGroupContainsPermission(role, "ability.act.PersonSupervisor")) {
                removeSupervisedPersons = false;
            }
        }

        return p.updateAdministrativeGroups(roles, removeSupervisedGroups, removeSupervisedPersons);
    }

    @Override
    public boolean isMergedAccount() {
        if(getPersonDAO().getNumberOfMergedAccountUsers() > 0)
            return true;

        return false;
    }
    
    @Override
    public int getActivePersonCountByOrg(Organization org) {
        return getPersonDAO().getActivePersonCountByOrg(org);
    }

    @Override
    public int getNumberOfMobileGatewayUsers() {
        return getPersonDAO().getNumberOfMobileGatewayUsers();
    }

    @Override
    public int getNumberOfMobileGatewayUsersExcluseUser(Long personId) {
        return getPersonDAO().getNumberOfMobileGatewayUsersExcludeUser(personId);
    }

}
