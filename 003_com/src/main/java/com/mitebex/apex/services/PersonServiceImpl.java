/*
 * Implements the person service by handing most lookups, counts and report queries to the person
 * DAO and adding rules around them. Saving checks changed phone and web logins for clashes within
 * the organization before the DAO write, then resets the credential-modified flags. Custom field
 * values are merged in from a map keyed by field id, and password fields are encrypted with the
 * injected cipher. Deletion detaches a person from teams, messages, notifications, devices and
 * place settings before the record is removed. Several finders pass DAO results through a shared
 * view filter that strips persons the requesting user may not see.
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
import com.mitebex.apex.exceptions.LocalizedException;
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
import com.mitebex.apex.model.PersonPlaceSettings;
import com.mitebex.apex.model.PlaceSettingsUtil;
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
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.view.PersonView;
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.security.SymmetricCipher;
import com.mitebex.foundation.security.SymmetricCipherException;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.gwt.settings.HasPlaceSettings;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.client.reporting.PerformanceReportDTO;
import com.quabelor.reb.client.reporting.UserPerformanceReportFilter;
import com.quabelor.reb.client.user.PersonDTO;
import com.quabelor.reb.client.user.UsersExportDTO;
import com.quabelor.reb.client.user.UsersFilter;
import com.quabelor.reb.helper.sorting.SortableField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * This class is the implementation of the PersonService.
 * All the logic for methods in this class to serve the Person interface is in here.
 */
public class PersonServiceImpl extends TelviRoObject implements PersonService {

    /** The PersonDAO to retrieve and save Person information from */
    private PersonDAO personDAO;
    
    /**
     * Source of coverages for favourites and for the membership filter in getPageOfPersons.
     */
    private GroupDAO groupDAO;
    
    /**
     * Resolves role names such as COMPANY to the organization's OrgRole.
     */
    private RoleDAO roleDAO;    
    /**
     * Supplies the CustomField definitions whose types drive how addCustomFieldValues treats each
     * raw value.
     */
    private CustomDAO customDAO;

    private SubscriptionDAO subscriptionDAO;
    /**
     * Finds the admin group for the COMPANY org role and tests supervisor permissions in
     * updateAdministrativeGroups.
     */
    private AdministrativeGroupDAO administrativeGroupDAO;
    /**
     * Deletes each owned device when a person is deleted.
     */
    private DeviceService deviceService;
    
    /**
     * Used with the message DAO by deletePerson to unlink notifications and orphan messages where
     * the person is a recipient.
     */
    private NotificationService notificationService;
    private EnhancedMessageDAO enhancedMessageDAO;
    /**
     * Queried by isPersonOnPhone to tell whether a person has a valid contact session.
     */
    private ContactSessionService contactSessionService;

    /**
     * Encrypts values of PASSWORD custom fields in addCustomFieldValues before they are stored on
     * a person.
     */
    private SymmetricCipher symmetricCipher;

    private static final Logger logger = Logger.getLogger(PersonServiceImpl.class);
    
    /**
     * Message keys for the LocalizedException thrown by createUserMapping, one for each rejected
     * mapping case; person full names or an organization name are passed as the message arguments.
     */
    private final static String MAPPING_EXISTS_FOR_USER_KEY = "MAPPING_EXISTS_FOR_USER_KEY";
    private final static String MAPPING_FOR_USER_INVALID_KEY = "MAPPING_FOR_USER_INVALID_KEY";
    private final static String MAPPING_EXISTS_FOR_ORG_KEY = "MAPPING_EXISTS_FOR_ORG_KEY";
    private final static String MAPPING_FOR_USER_NO_WEB_LOGIN = "MAPPING_FOR_USER_NO_WEB_LOGIN";
    
    @Override
    public Person createPerson(Person loggedInUser) {
        // Reloads the logged-in user by id and hands that record to the PersonImpl constructor, so
        // the passed object only supplies the id.
        return new PersonImpl(getPerson(loggedInUser.getId()));        
    }

    @Override
    public Person createSuperAdministrator(Person loggedInUser) {
        // Same reload as createPerson, passing true as the constructor's second argument.
        return new PersonImpl(getPerson(loggedInUser.getId()), true);        
    }
    
    @Override
    public Person createCompanyAdmin(Organization org) {
        // Builds an unsaved person for the organization. It joins the first administrative group
        // linked to the org's role named COMPANY and gets an empty site, language and time zone.
        // If no such group exists, toArray()[0] throws ArrayIndexOutOfBoundsException, and which
        // group comes first depends on the collection's iteration order.
        Person companyAdmin = new PersonImpl();
        
        OrgRole compAdminOrgRole = getRoleDAO().getOrgRoleWithName(org, "COMPANY");
        AdministrativeGroup compAdminAG = (AdministrativeGroup)getAdministrativeGroupDAO().findAdministrativeGroupByOrgRole(compAdminOrgRole).toArray()[0];
        companyAdmin.addAdministrativeGroup(compAdminAG);
        companyAdmin.setOrganization(org);
        companyAdmin.setCurrentSite(new Site());
        
        companyAdmin.setPreferredLanguage(new OrgLanguage());
        companyAdmin.setPreferredTimezone(new OrgTimeZone());
      
        return companyAdmin;
    }
    
    @Override
    public void createUserMapping(Person proxyUser, Person userToMap)
            throws TelviRoInvalidArgumentException {
        // Both persons must be non-null, or TelviRoInvalidArgumentException is thrown. The proxy
        // is saved before any check runs, so it is written even when a check below rejects the
        // mapping.
        if(proxyUser != null && userToMap != null) {

            
            //make sure that the mapping does not exist anywhere
            saveOrUpdatePerson(proxyUser);
            
            // Checks run in order and the first failure throws. The target may not already be
            // mapped (the message names it and its first proxy), may not own any device, and must
            // have a web login.
            if(userToMap.isMappedUser()) {
                throw new LocalizedException(new String []{
                    userToMap.getFullName(),
                    userToMap.getProxyUsers().iterator().next().getFullName()},
                    MAPPING_EXISTS_FOR_USER_KEY);
            }
            else if (userToMap.getOwnedDevices().size() > 0) {
                throw new LocalizedException(new String[]{userToMap.getFullName()},
                    MAPPING_FOR_USER_INVALID_KEY);                        
            }
            else if(StringUtility.isEmptyString(userToMap.getWebLogin())) {
                throw new LocalizedException(new String[]{userToMap.getFullName()},
                        MAPPING_FOR_USER_NO_WEB_LOGIN);                        
            }
            // Only one mapped user per organization is allowed, and organizations are compared by
            // name. For example, if the proxy already maps a user in an org named Sales, mapping a
            // second Sales user throws with the proxy's name and Sales.
            for(Person mappedUser : proxyUser.getMappedUsers()) {
                if(userToMap.getOrganization().getName().equals(mappedUser.getOrganization().getName())) {
                    throw new LocalizedException(new String[]{proxyUser.getFullName(),
                    mappedUser.getOrganization().getName()}, 
                    MAPPING_EXISTS_FOR_ORG_KEY);
                    
                }
            }
            // The mapping is added and the proxy is saved again, which also reruns the login
            // uniqueness checks.
            proxyUser.addMappedUser(userToMap);
            saveOrUpdatePerson(proxyUser);
        }
        else {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_USER_MAPPING));
        }
    }
    @Override
    public List<RecipientDescription> findUsersForMapping(Person person,
        String term, int limit) {
        return getPersonDAO().filterPersonsAvailableForMapping(person, term, limit);
    }

    @Override
    public void removeUserMapping(Person proxyUser, Person userToRemove)
        throws TelviRoInvalidArgumentException {
        // Removes the user from the proxy's mapped-user collection using equals; this method does
        // not call saveOrUpdatePerson.
        if(proxyUser != null && userToRemove != null) {
            proxyUser.getMappedUsers().remove(userToRemove);
        }
        else {
        throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_USER_MAPPING));            
        }
        
    }
    @Override
    public Person getPerson(long id) {
        return getPersonDAO().getPerson(id);
    }

    @Override
    public Person getPerson(String personId) {
        // A null id returns null without a DAO call; a non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        Person result = null;
        if (personId != null) {
            result = getPerson(Long.parseLong(personId));
        }
        return result;
    }

    @Override
    public Person findPersonWithCustomValueId(long customValueId) {
        return getPersonDAO().findPersonWithCustomValueId(customValueId);
    }

    @Override
    public Collection<Person> findPersonWithCustomAttribute(
            Attribute customAttribute) {
        return getPersonDAO().findPersonWithCustomAttribute(customAttribute);
    }

    @Override
    public Collection<Person> findPersonWithCustomAttributeId(
            String customAttributeId) {
        return getPersonDAO().findPersonWithCustomAttributeId(customAttributeId);
    }

    @Override
    public List<Person> getPersons(List<String> personIds) {
        List<Person> personList = new ArrayList<Person>();
        // A null list is rejected, but an empty one gives an empty result. Each id is parsed and
        // loaded in turn, so the result keeps the input order and holds whatever getPerson returns
        // for each id.
        if (personIds == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_LIST_PER));
        }

        for (String s : personIds) {
            Person p = getPerson(Long.parseLong(s));
            personList.add(p);
        }

        return personList;

    }

    @Override
    public Collection<Person> getPersonsInSite(Site site) {
        return getPersonDAO().getPersonsInSite(site);
    }
    
    @Override
    public Person saveOrUpdatePerson(Person p) {   
        
        // A login is checked against the organization only when it is set and flagged as modified,
        // so saving a person whose credentials did not change skips both lookups.
        if(p.getPhoneLogin() != null && p.isPhoneCredentialModified() &&
                checkIfPhoneLoginExistsForOrg(p.getPhoneLogin(), p.getOrganization(), p.getId())) {
            throw new TelviRoCouldNotSaveOrUpdateException(logString(LogMessages.INVALID_PHONE_LOGIN));
        }
        
        //double check web login within same org
        if(p.getWebLogin() != null && p.isWebCredentialModified() && 
                checkIfWebLoginExistsForOrg(p.getWebLogin(), p.getOrganization().getId(), p.getId())) {
            throw new TelviRoCouldNotSaveOrUpdateException(logString(LogMessages.INVALID_WEB_LOGIN));            
        }

        // The flags are cleared only after the DAO write returns, so a failed save leaves them set
        // and the next save repeats the checks. ensureCredentials runs last, on the saved person.
        getPersonDAO().saveOrUpdatePerson(p);
        
        p.clearCredentialsModified();
        p.ensureCredentials();

        return p;
    }
    
    @Override
    public Person saveOrUpdatePerson(Person p, boolean login) {
        return saveOrUpdatePerson(p);
    }
    
    @Override
    public void deleteWebCredential(Person p) {
        getPersonDAO().deleteWebCredentialFromPerson(p); 
    }

    @Override
    public Person saveOrUpdatePerson(Person p,
            Map<Long, String> customFieldMap) {
        // Passing null as the credential keeps the person's current web credential.
        return saveOrUpdatePerson(p, customFieldMap, null);
    }


    @Override
    public Person saveOrUpdatePerson(Person p, Map<Long, String> customFieldMap,
            WebCredential newCredential) {
        // A new person is written first so it exists in the DAO before its old web credential is
        // deleted and custom values are attached. The final saveOrUpdatePerson then runs the login
        // checks and saves again.
        if(p.isNew()) {
            getPersonDAO().saveOrUpdatePerson(p);
        }

        // A null credential leaves the current one in place; otherwise the stored one is deleted
        // before the replacement is set.
        if(newCredential != null) {
            deleteWebCredential(p);
            p.setWebCredential(newCredential);
        }
            
        //Add Custom values to the person    
        addCustomFieldValues(p, customFieldMap);
        

        saveOrUpdatePerson(p);
        
        return p;
    }

    @Override
    public Person attachPerson(Person p) {
        return getPersonDAO().attachPerson(p);
    }

    @Override
    public void persistPerson(Person p) {
        // New persons are saved through the DAO before persistPerson. This path skips the login
        // checks that saveOrUpdatePerson performs at service level.
        if(p.isNew()) {
            getPersonDAO().saveOrUpdatePerson(p);
        }

        getPersonDAO().persistPerson(p);
        
    }
      

    @Override
    public Person mergePerson(Person p) {
        return getPersonDAO().mergePerson(p);
    }
    
    @Override
    public void addCustomFieldValues(Person p, Map<Long, String> customFieldMap) {
        // A null map leaves the person's custom values unchanged and an empty map removes all of
        // them (see the else branch). A non-empty map changes only the fields it names.
        if(customFieldMap == null) {
            return;
        }
        
        // A person should always have all there custom fields, sometimes it is useful
        // to just save the person in an existing valide state so we check this.
        if(!customFieldMap.isEmpty()) {
            for(Map.Entry<Long, String> entry : customFieldMap.entrySet()) {
                Long fieldId = entry.getKey();
                String value = entry.getValue();       
                
                // The field's type decides how the raw string is handled. An empty string removes
                // the value for any type, and for a BOOLEAN field exactly "false" does too; e.g.
                // {3:"false", 4:""} with field 3 BOOLEAN removes both values.
                CustomField customField = getCustomDAO().getCustomField(fieldId);
                CustomType customType = customField.getEnumType();
                if( StringUtility.isEmptyString(value) ||
                        (customType.equals(CustomType.BOOLEAN) && value.equals("false"))
                   ) {
                    //Remove the custom value if the value is empty
                    p.removeCustomValueForFieldId(fieldId);
                    continue;
                }
                // An existing value object is updated in place; a missing one is created in the
                // else branch.
                CustomValue oldValue = p.getCustomValueObjectForFieldId(fieldId);
                if(oldValue != null) {
                    
                    // An obscured password means the password is unchanged.
                    if(customType.equals(CustomType.PASSWORD)
                           && value.equals("********")) {
                        continue;
                    }
                    // If the old value exists we need to update it
                    // if it does not exist we need to create it and add it to 
                    // the person

                    if(customType.equals(CustomType.PASSWORD)) {
                        // If encryption fails, the error is logged and the entry is skipped, so
                        // the stored value stays as it was and no exception reaches the caller.
                        try {
                            value = getSymmetricCipher().encrypt(value);
                        } catch (SymmetricCipherException e) {
                            logger.error("Password field "+oldValue.getCustomField().getName()+" was unable to be encrypted");
                            continue;
                        }
                    }
                    
                    oldValue.setValue(value);
                }
                else {
                    //create the custom value object, set its value and then add the value to 
                    //the person's list of values       
                    CustomValue customValue = new CustomValueImpl();
                    customValue.setCustomField(customField);
                    
                    // The asterisk mask is recognised only for existing values, so a new PASSWORD
                    // value is encrypted whatever it contains. On a cipher failure the entry is
                    // dropped after logging and no value object is added.
                    if(customType.equals(CustomType.PASSWORD)) {
                        try {
                            value = getSymmetricCipher().encrypt(value);
                        } catch (SymmetricCipherException e) {
                            logger.error("Password field "+customField.getName()+" was unable to be encrypted");
                            continue;
                        }
                    }
                    
                    customValue.setValue(value);
                    // addCustomValue runs only after the value is set, so a skipped entry leaves
                    // nothing half-built on the person.
                    p.addCustomValue(customValue);            
                }
            }
        }
        else {
            //since the map is empty we can assume the person has no custom values so we remove them all. 
            p.clearAllCustomValues();
        }
    }

    @Override
    public void deletePerson(long personId) {
        Person person = getPerson(personId);
        deletePerson(person);
    }

    @Override
    public Person deletePersonIfNotSupervisor(long personId) {
        Person person = getPerson(personId);
        // A person who supervises any coverage with fewer than two supervisors is returned
        // untouched; otherwise the person is deleted and null is returned. E.g. supervising
        // coverages with 3 and 1 supervisors keeps the person, while supervising only coverages
        // with 2 or more leads to deletion.
        Set<Group> coveragesSupervised = person.getCoveragesSupervised();
        for (Group coverage : coveragesSupervised)
        {
            if (coverage.getSupervisors().size() < 2)
                return person;
        }
        deletePerson(person);
        return null;
        
    }
    
    @Override
    public void deletePerson(Person person) {
        
        // Team membership is dropped first, by calling removeMember on each team the DAO reports
        // for the person.
        Collection<Team> teams = getGroupsIBelongTo(person);
        for(Team team : teams) {
            team.removeMember(person);
        }
        
        //detach the person from enhanced messages and notifications before deleting
        getEnhancedMessageDAO().orphanRecipientEnhancedMessages(person);
        getNotificationService().delinkPersonNotifications(person);
        
        // The owned devices are copied into a new set, so the loop does not iterate the person's
        // own set while its devices are being deleted.
        Set<Device> devices = new HashSet<Device>(person.getOwnedDevices());
        for (Device device : devices) {     
            getDeviceService().deleteDevice(device);
        }
        // Place settings are removed by person id, and only after every earlier step does the DAO
        // delete the person.
        personDAO.removePlaceSettingByPerson(person.getId());
        getPersonDAO().deletePerson(person);
    }

    @Override
    public boolean hasAdminGroupEditPermission(Person user, Person person) { 
        return user.hasEditAdminGroupPermission(person);
    }

    @Override
    public boolean hasAdminGroupDeletePermission(Person user, Person person) { 
        return user.hasDeleteAdminGroupPermission(person);
    }
    
    @Override
    public List<String> getOwnedDeviceNames(Person p) {
        return p.getOwnedDeviceNames();
    }
    
    @Override
    public List<Device> getDevicesIOwn(Person p) {
        return getPersonDAO().getOwnedDevices(p);
    }

    @Override
    public List<Team> getGroupsIBelongTo(Person p) {
        return getPersonDAO().getMemberGroups(p);
    }
    
	@Override
	public List<Group> getCoveragesIBelongTo(Person p)
	{
		// Collects the owning coverage of every team the person belongs to, first directly and
		// then by device, keeping each coverage once in first-seen order by equals. E.g. direct
		// teams owned by A and B plus a device team owned by A give [A, B].
		List<Team> groups = getPersonDAO().getMemberGroups(p);
		List<Group> coverages = new ArrayList<Group>(groups.size());

		for (Team grp : groups)
		{
			Group cov = grp.getOwner();
			if (!coverages.contains(cov)) {
				coverages.add(cov);
			}
		}
		
		List<Team> deviceGroups = getPersonDAO().getMemberGroupsByDevice(p);
		for (Team grp : deviceGroups) {
			Group cov = grp.getOwner();
			if (!coverages.contains(cov)) {
				coverages.add(cov);
			}
		}
		
		return coverages;
	}

	@Override
	public Map<Group, Group> getCoveragesIIndirectlyBelongTo(Person p)
	{
		return getGroupDAO().getCoveragesIIndirectlyBelongTo(p);
	}

    @Override
    public List<Group> getCoveragesISupervise(Person p) {
        return getPersonDAO().getSupervisedCoverages(p);
    }

	@Override
	public List<DynamicTeam> getDynamicTeamsISupervise(Person p)
	{
		return getPersonDAO().getSupervisedDynamicTeams(p);
	}

	@Override
	public List<PersonView> getPersonsISupervise(Person p)
	{
		return getPersonDAO().getSupervisedPersons(p);
	}

	@Override
    public List<Person> findPersonsByCharacter(Person user, Organization org, String character, String permission) {
        // The result is the view-filtered last-name matches intersected with the view-filtered
        // holders of the permission. retainAll keeps list order and relies on Person equals; e.g.
        // matches [A, B, C] and permitted {B, C, D} give [B, C].
        List<Person> results = filterPersonsByCharacter(user, org, character);
        
        Collection<Person> permissiblePersons = findPersonsByPermission(user, org, permission);         
        results.retainAll(permissiblePersons);        
        return results;
    }

    @Override
    public List<Person> filterPersonsByCharacter(Person user, Organization org, String character){
        // The DAO list is filtered in place and returned, so persons the user may not view are
        // removed from it.
        List<Person> results = getPersonDAO().filterPersonsByLastName(org, character);
        
        filterPersonsForView(user, results);
       
        return results;        
    }
    
    @Override
    public Collection<Person> findPersonsByRole(Person user, Organization org, Role role) {
        // Without an OrgRole linking this role to the organization, the result is a new empty list
        // and the person DAO is not queried.
        OrgRole orgRole = getRoleDAO().getOrgRoleByRoleOrganization(org, role);
        if(orgRole == null) {
            return new ArrayList<Person>();
        }
        else {
            Collection<Person> persons = getPersonDAO().findPersonsByRole(orgRole);

            filterPersonsForView(user, persons);    
            
            return persons;
            }
    }

    @Override
    public int countWithMatchingTerm(Person person, String term) {
        return getPersonDAO().countWithMatchingTerm(person, term);
    }
    
    @Override 
    public List<PersonDTO> findWithMatchingTerm(Person person, String term, int limit) {
        return getPersonDAO().findWithMatchingTerm(person, term, limit);
    }
    
    @Override
    public BufferedResults<PersonDTO> findUsers(Person person, int startIndex, int bufferSize, SortableField sortingField,
                                         boolean sortAscending, UsersFilter filter) {
        // The DAO takes paging and sorting arguments first and the requesting person after them,
        // so the arguments are reordered here.
        return getPersonDAO().findUsers(startIndex, bufferSize, sortingField, sortAscending, person, filter);
    }
    
    @Override
    public int findUsersCount(Person person, UsersFilter filter) {
        return getPersonDAO().findUsersCount(person, filter);
    }

    @Override
    public BufferedResults<PerformanceReportDTO> generateUserPerformanceReport (int startIndex, int bufferSize, SortableField sortingField,
                                         boolean sortAscending, Person person, UserPerformanceReportFilter filter){
        return getPersonDAO().generateUserPerformanceReport(startIndex, bufferSize, sortingField, sortAscending, person, filter);
    }
    @Override
    public UsersExportDTO findUsersForExport(Person requestingUser, int startIndex, int bufferSize,
                                             SortableField sortingField, boolean sortAscending, UsersFilter filter,
                                             List<String> deviceNames, List<String> customPropertyNames) {
        return getPersonDAO().findUsersForExport(startIndex, bufferSize, sortingField, sortAscending, requestingUser, filter, deviceNames, customPropertyNames);
    }

    @Override
    public Collection<Person> findPersonsByPermission(Person user,
            Organization org, String permission) {

        // The DAO matches the permission within the organization, and the view filter then removes
        // persons this user may not see.
        Collection<Person> persons = getPersonDAO().findPersonsByPermission(org, permission);
        filterPersonsForView(user, persons);

        return persons;
    }
    
    @Override
    public boolean personHasPermission(String targetName, String permission) {
        return getPersonDAO().personHasPermission(targetName, permission);
    }

    @Override
    public Collection<Person> findPersonsByAdministrativeGroups(Person user, Organization org,
            AdministrativeGroup adminGroup) {

        // A null group gives an empty list. The single group is wrapped in a list for the DAO, and
        // the filtered result is copied into a new ArrayList.
        if (adminGroup == null) {
            return new ArrayList<Person>();
        }
        List<AdministrativeGroup> adminGroupArray = new ArrayList<AdministrativeGroup>();
        adminGroupArray.add(adminGroup);
        Collection<Person> persons = getPersonDAO().findPersonsInAdminGroups(adminGroupArray);

        filterPersonsForView(user, persons);

        return new ArrayList<Person>(persons);
    }

    @Override
    public Collection<Person> findCompanyAdministrators(Person user, Organization org) {
        // The role is looked up by the fixed name COMPANY and resolved to this organization's
        // OrgRole inside findPersonsByRole.
        Role companyAdminRole = getRoleDAO().getRoleByName("COMPANY");
                
        Collection<Person> companyAdmins = findPersonsByRole(user, org, companyAdminRole);
        
        // filter out persons that cannot be viewed by user
        filterPersonsForView(user, companyAdmins);
                
        return companyAdmins;
    }

    /** 
     * filters persons based on requirements of view permission
     * @param user the user doing the filtering
     * @param persons the collection of persons to filter. This method removes the invalid persons from
     * the collection.
     */
    private void filterPersonsForView(Person user, Collection<Person> persons){
        // Passes false, so inactive persons stay in the result and only the permission rules
        // apply.
        filterPersons(user, persons, false);
    }
    

    /** 
     * filters persons based on requirements of view permission
     * @param user the user doing the filtering
     * @param persons the collection of persons to filter. This method removes the invalid persons from
     * the collection.
     * @param onlyActive whether inactive persons are removed as well
     */
    private void filterPersons(Person user, Collection<Person> persons, boolean onlyActive){
        
        // A null user empties the collection, so callers get no persons rather than an unfiltered
        // list. This check comes before the null check on persons.
        if(user == null) {
            persons.clear();
            return;
        }
        if(persons == null) {
            return; 
        }
        // iterate over persons, removing ones that do not match criteria.
        List<Person> toRemove = new ArrayList<Person>(persons.size());
        // Each person is tested against the rules in order, and the first match marks it for
        // removal. The rules are: inactive when onlyActive is set; a super admin who is not a
        // company admin, unless the user is also a super admin; the id check below; and no super
        // admin, company admin or admin group use, view or edit permission on that person.
        for(Person nextPerson:persons) {
            if(!nextPerson.isActive() && onlyActive) {
                toRemove.add(nextPerson);
            }
            else if(!user.isSuperAdmin() && nextPerson.isSuperAdmin() && !nextPerson.isCompanyAdmin()) {
                toRemove.add(nextPerson);
            }
            else if(nextPerson.getId() == 18){
                toRemove.add(nextPerson);   
                
            }
            else if (!(user.isSuperAdmin() || user.isCompanyAdmin() || user.hasUseAdminGroupPermission(nextPerson)
                    || user.hasViewAdminGroupPermission(nextPerson)
                    || user.hasEditAdminGroupPermission(nextPerson))) {
                toRemove.add(nextPerson);
            }
        }
        
        // after iterating, we can remove non-matching items from original collection.
        // we can't do removal inside of a for each loop because that throws 
        // a concurrent modification exception.
        persons.removeAll(toRemove);
    }
    
    /**
     * Each id is loaded and added to the current person's favourites; the change is made on the
     * loaded object and this method does not save it.
     */
    @Override
    public void addFavouritePersons(String personId, Collection<String> favoritePersonIds) {

        Person currentPerson = getPerson(personId);
        for (String favId : favoritePersonIds) {         
            Person favPerson = getPerson(favId);
            currentPerson.addFavouritePerson(favPerson);         
        }
    }
    
    @Override
    public void addFavouritePerson(String personId, String favoritePersonId) {
        Person currentPerson = getPerson(personId);
        Person favPerson = getPerson(favoritePersonId);
        currentPerson.addFavouritePerson(favPerson);        
    }

    @Override
    public void addFavouriteCoverages(String personId, Collection<String> coverageIds) {
        Person currentPerson = getPerson(personId);
        for (String favId : coverageIds) {         
            // Each coverage id is parsed as a long, so a non-numeric entry throws
            // NumberFormatException and stops the loop after the earlier entries have been added.
            long idAsNumber = Long.parseLong(favId);
            Group favCoverage = getGroupDAO().getCoverage(idAsNumber);
            currentPerson.addFavouriteCoverage(favCoverage);
        }
    }

    @Override
    public void addFavouriteCoverage(String personId, String favoriteCoverageId) {
        Person currentPerson = getPerson(personId);
        long idAsNumber = Long.parseLong(favoriteCoverageId);
        Group favCoverage = getGroupDAO().getCoverage(idAsNumber);
        currentPerson.addFavouriteCoverage(favCoverage);        
    }

    @Override
    public Collection<Group> getFavouriteCoverages(String personId) {
        return getPersonDAO().getFavouriteCoverages(personId);
    }

    @Override
    public Collection<Person> getFavouritePersons(String personId) {
        return getPersonDAO().getFavouritePersons(personId);
    }

    @Override
    public void addCustomAttribute(String personId, String attribute) {
        
        getPersonDAO().addCustomAttribute(personId, attribute);
    }
    
    @Override
    public void addCustomAttributes(String personId, Collection<String> attributes) {
        getPersonDAO().addCustomAttributes(personId, attributes);
    }

    @Override
    public void removeCustomAttribute(String personId, String attributeId) {
        
        getPersonDAO().removeCustomAttribute(personId, attributeId);
    }
    
    @Override
    public void removeCustomAttributes(String personId, Collection<String> attributeIds) {
        getPersonDAO().removeCustomAttributes(personId, attributeIds);
    }
    
    @Override
    public void addGlobalVacationReplacement(String personId,
            GlobalVacationReplacement globalVacation) {
        // ensureValidParameter runs on the replacement first. A non-null replacement is saved
        // through the DAO and then added to its vacationer, the person read from the replacement
        // itself.
        ensureValidParameter(globalVacation);
        if(globalVacation != null){
            saveOrUpdateGlobalVacationReplacement(globalVacation);         

            Person person = globalVacation.getVacationer();
            person.addVacationReplacement(globalVacation);            
        }
    }

    @Override
    public void saveOrUpdateGlobalVacationReplacement(
            GlobalVacationReplacement globalVacation) {
        getPersonDAO().saveOrUpdateGlobalVacationReplacement(globalVacation);

    }

    @Override
    public int getActiveDefaultDeviceCount(Person user){
        // Counts owned devices that are emergency devices with status ACTIVE; e.g. three devices,
        // two of them emergency and one of those ACTIVE, give 1. A person with no devices gives 0.
        int count = 0;
        ensureValidParameter(user);
        
        Set<Device> devices = user.getOwnedDevices();
        //iterate through each device owned by user
        for(Device dev : devices){
            //determine if the device is a default/emergency device and if it is
            //the status is active
            if(dev.isEmergencyDevice() && dev.getStatus().equals(DeviceStatus.ACTIVE)){
                count++;
            }
        }
        //return the number of devices found that accomplished this
        return count;
    }
    
    @Override
    public boolean checkIfPhoneLoginExistsForOrg(String phoneLogin, Organization company, Long personId) {
        return getPersonDAO().checkIfPhoneLoginExistsForOrg(phoneLogin, company, personId);
    }
    /**
     * Create a unique phone credential for person, setting the login and password to the validationCode string
     * representation. The Validation code is approximately the person's id. 
     */
    @Override
    public void initializePhoneCredential(Person person){
        // Starts at the person's id and counts up until the number is not reported as an existing
        // phone login in the organization, then uses that string as both login and password. E.g.
        // id 42 with 42 and 43 reported as existing gives 43. The person is changed but not saved
        // here.
        Long validationCode = person.getId();
        while(checkIfPhoneLoginExistsForOrg(validationCode.toString(), person.getOrganization(), person.getId())){
            validationCode++;
        }
        person.setPhoneLogin(validationCode.toString());
        person.setPhonePassword(validationCode.toString());
    }

    @Override
    public boolean checkIfWebLoginExistsForOrg(String webLogin, Long companyId, Long personId) {
        return getPersonDAO().checkIfWebLoginExistsForOrg(webLogin, companyId, personId);
    }
    
    @Override
    public int getSystemActivePersonCount() {
        return getPersonDAO().getSystemActivePersonCount();
    }

    @Override
    public String getPersonIdByTargetName(Organization org, String targetName) {
        // A null target name returns null without a DAO call; the target-name and web-login
        // lookups further down use the same guard.
        if(targetName != null) {
            return getPersonDAO().getPersonIdByTargetName(org, targetName);
        }
        return null;
    }
    
    @Override
    public void setOrderForPersonsDevices(Person p, String []deviceIds) {
        
        // The person is merged first, and the ordering is set on the devices of the returned
        // person, which is the object saved at the end. Each device gets the index of its id in
        // deviceIds: ["9","4"] gives device 9 sequence 0 and device 4 sequence 1. Unlisted devices
        // keep their sequence, and for an id listed twice the later index wins.
        Person persistedPerson = getPersonDAO().mergePerson(p);

        Set<Device> orderedDevices = persistedPerson.getOwnedDevices();
        for(Device dev : orderedDevices) {
            long id = dev.getId();
            for(int i = 0 ; i < deviceIds.length ; i++) {
                if(id == Long.parseLong(deviceIds[i])) {
                    dev.setSequence(i);
                }
            }
        }
        getPersonDAO().saveOrUpdatePerson(persistedPerson);        
    }    
    
    
    //**************Setters and Getters *************

    public void setPersonDAO(PersonDAO dao) {
        this.personDAO = dao;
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
    
    
    @Override
    public Person getPersonByExternalKey(long orgId, String externalKey) {
        PersonDAO personDAO = getPersonDAO();
        Person person = personDAO.getPersonByExternalKey(orgId, externalKey);
        
        // Touch the person so that any proxy gets instantiated.
        if (person != null)
        {
            person.hashCode();
        }
        
        return person;
    }
    
    @Override
    public PersonsPage getPageOfPersons(Person user, Organization org, SearchCriteria initialCriteria, SearchCriteria customFieldCriteria,
                                        Collection<String> excludedPersonIds, String permission,
                                        String memberOfGroupName, boolean filterActive,
                                        DefaultAdministrativeGroupImpl role, PaginationSettings paginationSettings, boolean isProxyUser) {
        Group group = null;
        // A group name is resolved to a coverage in the organization. When that coverage is
        // missing or has no team members and the initial criteria need ALL matches, null is
        // returned without a query; with other logic the search goes on without a membership
        // filter.
        if (!StringUtility.isEmptyString(memberOfGroupName)) {
            group = getGroupDAO().getCoverageByTargetName(org, memberOfGroupName);            
            if ((group == null || !group.hasTeamMembers()) && initialCriteria.getSearchCriteriaLogic() == SearchCriteriaLogic.ALL) {
                return null;
            }
        }
        // memberOfCriteria is null when no group was named or the group has no team members.
        SearchCriteria memberOfCriteria = getMemberOfCriteria(group);        
        return getPersonDAO().getPageOfPersons(user, org, initialCriteria, customFieldCriteria, memberOfCriteria, excludedPersonIds, permission, filterActive, role, paginationSettings, isProxyUser);
    }

    @Override
    public PersonsPage getPageOfPersons(Person user, Organization org, SearchCriteria initialCriteria, SearchCriteria customFieldCriteria,
                                                boolean filterActive, PaginationSettings paginationSettings) {
        // This shorter form passes no membership criteria, exclusions, permission or role, and
        // false for the proxy flag.
        return getPersonDAO().getPageOfPersons(user, org, initialCriteria, customFieldCriteria, null, null, null, filterActive, null, paginationSettings, false);
    }
    
    /**
     * Gets a SearchCriteria containing criteria for each team a user must be a member of.
     * 
     * @param group A group the persons must be direct or indirect members of any of its teams.
     * @return A newly created SearchCriteria. null If there are no groups/teams to add as criteria.
     */
    private SearchCriteria getMemberOfCriteria(Group group) {

        // Joins one IN criterion on the group-member field for each team the group owns, using ANY
        // logic, so a person in any one of the teams matches; e.g. a group owning two teams yields
        // two criteria.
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
        }
        return null;        
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }
    
    @Override
    public void changeTargetName(Person person) {
        // Copies the person's current target name onto each owned device; nothing is saved here.
        Set<Device> ownedDevices = person.getOwnedDevices();
        for (Device device : ownedDevices) {
            device.setTargetName(person.getTargetName());
        }            
    }
    @Override
    public TimeZone getPersonTimeZone(long personId) {
        Person person = getPerson(personId);
        // A missing person gives null; otherwise the time zone comes from the person's preferred
        // OrgTimeZone.
        if(person == null) {
            return null;
        }
        
        return person.getPreferredTimezone().getTimeZone();        
    }

    @Override
    public Person getPersonByTargetNameInOrg(String targetName, long orgId) {
        if(targetName != null) {
            return getPersonDAO().getPersonByTargetNameInOrg(targetName, orgId);
        }
        return null;
    }

	  /**
     * Gets a person by the target name and org id, for use by the contact server.
     * 
     * @param targetName Person's targetName.
     * @param orgId The organization id.
     * 
     * @return A person matching that target name in the specified org.
     * null if not found.
     */
	  @Override
	  public Person getPersonByTargetNameInOrgCS(String targetName, long orgId) 
	  {	  	
		    if(targetName != null) 
		    {
			      return getPersonDAO().getPersonByTargetNameInOrgCS(targetName, orgId);
		    }
		    return null;
	  }
	
    @Override
    public Person getPersonByTargetName(String targetName) {
        if (targetName != null) {
            return getPersonDAO().getPersonByTargetName(targetName);
        }
        return null;
    }
    
    @Override
    public Person getPersonByTargetName(Organization org, String targetName) {
        if(targetName != null) {
            return getPersonDAO().getPersonByTargetName(org, targetName);
        }
        return null;
    }

    @Override
    public Person getPersonByTargetNameInOrgForWebAuthentication(long orgId, String targetName) {
        if(targetName != null) {
            return getPersonDAO().getPersonByTargetNameInOrgForWebAuthentication(orgId, targetName);
        }
        return null;       
    }
    
    @Override
    public Person getPersonByWebLoginId(Organization org, String webLogin) {
        if(webLogin != null) {
            return getPersonDAO().getPersonByWebLoginId(org, webLogin);
        }
        return null;
    }
    
    

    @Override
    public boolean isPersonOnPhone(Person person) {
        // True when the contact session service reports the person's session as valid.
        return getContactSessionService().isSessionValid(person);
    }

    @Override
    public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId, long personId) {
        return getPersonDAO().checkIfTargetNameExistsForOrg(targetName, orgId, personId);
    }

    public SubscriptionDAO getSubscriptionDAO() {
        return subscriptionDAO;
    }

    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
        this.subscriptionDAO = subscriptionDAO;
    }
 
    @Override
    public Collection<Person> findPersonWithMatchingCustomField( String customFieldName,
            Organization org, String fieldValue, PredicateOperatorType operator) {
        return getPersonDAO().findPersonWithMatchingCustomField(customFieldName, org, 
               fieldValue, operator);
    }

    @Override
    public Collection<Person> findPersonWithMatchingField(PersonFieldType fieldType,
            Organization org, String fieldValue, PredicateOperatorType operator) {
        return getPersonDAO().findPersonWithMatchingField(fieldType, org, fieldValue, operator);
    }
    
    @Override
    public boolean isLastActiveCompanyAdmin(long personId) {
        // Resolves the COMPANY role to the person's organization and asks the DAO for an active
        // admin count for that role, passing the person's id. A count of zero or less makes the
        // result true.
        Person user = getPerson(personId);
        
        Role companyAdminRole = getRoleDAO().getRoleByName("COMPANY");
        
        OrgRole orgRole = getRoleDAO().getOrgRoleByRoleOrganization(user.getOrganization(), companyAdminRole);
        
        int count = getPersonDAO().getActiveAdminCount(orgRole, personId);
        return count <= 0;
    }
    
    @Override
    public boolean usedBySingleRoleUser(long id) {
        return getPersonDAO().usedBySingleRoleUser(id);
    }

    @Override
    public SymmetricCipher getSymmetricCipher() {
        return symmetricCipher;
    }

    public void setSymmetricCipher(SymmetricCipher symmetricCipher) {
        this.symmetricCipher = symmetricCipher;
    }

    @Override
    public int getNumberOfMobileGatewayUsersByOrg(Organization org) {
        return getPersonDAO().getNumberOfMobileGatewayUsersByOrg(org);
    }
    
    @Override
    public int getNumberOfMobileGatewayUsersExcluseUserByOrg(long personId, Organization org) {
        return getPersonDAO().getNumberOfMobileGatewayUsersExcludeUserByOrg(personId, org);
    }

    @Override
    public Map<Long, Long> getMobileGatewayUsersCounts() {
        return getPersonDAO().getMobileGatewayUsersCounts();
    }

    @Override
    public boolean updateAdministrativeGroups(Person p, Collection<AdministrativeGroup> roles) {
        
        //Supervised groups and persons are kept if any of the new admin groups grants the supervisor permission.
        boolean removeSupervisedGroups = !p.isCompanyAdmin();
        boolean removeSupervisedPersons = !p.isCompanyAdmin();
        
       
        for(AdministrativeGroup role : roles) {
            // Permissions are checked by the fixed names ability.act.GroupSupervisor and
            // ability.act.PersonSupervisor. E.g. new groups granting only PersonSupervisor keep
            // supervised persons but remove supervised groups for someone who is not a company
            // admin.
            if(getAdministrativeGroupDAO().adminGroupContainsPermission(role, "ability.act.GroupSupervisor")) {
                removeSupervisedGroups = false;                
            }
            if(getAdministrativeGroupDAO().adminGroupContainsPermission(role, "ability.act.PersonSupervisor")) {
                removeSupervisedPersons = false;
            }
            
        }
        
        // The flags and the new groups go to the person, and the person's return value is passed
        // back.
        return p.updateAdministrativeGroups(roles, removeSupervisedGroups, removeSupervisedPersons);
    }

    @Override
    public boolean isMergedAccount() {
        // True when the DAO counts at least one merged-account user.
        return getPersonDAO().getNumberOfMergedAccountUsers() > 0;
       
        
    }
    @Override
    public int getActivePersonCountByOrg(Organization org) {
        return getPersonDAO().getActivePersonCountByOrg(org);
    }
    
    @Override
    public Map<Long, Long> getActivePersonCounts() {
        return getPersonDAO().getActivePersonCounts();
    }

    @Override
    public int getNumberOfMobileGatewayUsers() {
        return getPersonDAO().getNumberOfMobileGatewayUsers();
    }

    @Override
    public int getNumberOfMobileGatewayUsersExcluseUser(Long personId) {
        return getPersonDAO().getNumberOfMobileGatewayUsersExcludeUser(personId);
    }
    @Override
    public void disableMobileAccessForAllPersons() {
        getPersonDAO().disableMobileAccessForAllPersons();
        
    }

    @Override
    public List<String> getPersonTargetNamesBySiteIds(List<Long> siteIds) {
        return getPersonDAO().getPersonTargetNamesBySiteIds(siteIds);
    }

    @Override
    public Map<Long, Long> getPersonCountBySiteIds(List<Long> siteIds) {
        return getPersonDAO().getPersonCountBySiteIds(siteIds);
    }

    @Override
    public void savePlaceSetting(long personId, HasPlaceSettings setting, String value) {

        // Rejects a non-positive id and a null setting before anything is stored.
        if (personId <= 0) {
            throw new TelviRoInvalidArgumentException("Invalid personId");
        }
        if (setting == null  ) {
            throw new TelviRoInvalidArgumentException("Invalid setting");
        }
        
        // The place is the setting's runtime simple class name, and the key stored is its
        // toString. An enum constant with its own class body has an anonymous class whose simple
        // name is empty, so it is rejected as an invalid place.
        String place = setting.getClass().getSimpleName();
        
        if (place == null || place.isEmpty() ) {
            throw new TelviRoInvalidArgumentException("Invalid place");
        }
    
        getPersonDAO().savePlaceSetting(personId, place, setting.toString(), value); 
    }

    @Override
    public Map<String, Map<HasPlaceSettings, String>> getPlaceSettings(long personId) {

        if (personId <= 0) {
            throw new TelviRoInvalidArgumentException("Invalid personId");
        }
        
        // Each stored place is turned back into a map from setting constant to value, with
        // PlaceSettingsUtil finding the constant from the place name and the stored key. The outer
        // map is keyed by each entry's getPlace(), and an empty DAO map gives an empty result.
        Map<String, PersonPlaceSettings> personPlaceSettingMap = getPersonDAO().getPlaceSettings(personId);
        Map<String, Map<HasPlaceSettings, String>> returnMap = new HashMap<String, Map<HasPlaceSettings, String>>();
       
        for( PersonPlaceSettings place : personPlaceSettingMap.values() ){
            Map<HasPlaceSettings, String> settingValueMap = new HashMap<HasPlaceSettings, String>();
            for( String setting : place.getSettings().keySet() ){
                HasPlaceSettings settingEnum = PlaceSettingsUtil.getPlaceSettingEnumConstant(place.getPlace(), setting);
                settingValueMap.put(settingEnum, place.getSettings().get(setting));
            }
            returnMap.put(place.getPlace(), settingValueMap);
        }
         
        return returnMap;
        
    }


}
