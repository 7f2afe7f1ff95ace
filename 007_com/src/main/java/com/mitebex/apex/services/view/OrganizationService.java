package com.mitebex.apex.services.view;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.exceptions.TelviRoCompanyInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoCompanyNotSpecifiedException;
import com.mitebex.apex.exceptions.TelviRoCompanyUnrecognizedException;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomPage;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainImpl;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.OrgLDAP;
import com.mitebex.apex.model.location.OrgLDAPDomain;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.model.location.Region;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.Holiday;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * A service dealing with operations about Organization as a whole.
 */
public interface OrganizationService {

    /**
     * Finds the number of organizations in the system.
     * @return the number of organizations in the system.
     */
    public int getNumberOfOrganizations();

    /**
     * Returns the names of all organizations in the system.
     */
    public List<String> getAllOrganizationNames();

    /**
     * Determines if the MSP License provided is matching the system.
     *
     *
     * @return true if there's a valid license installed, else false
     */
    public boolean isMSPInstalled() ;

    /**
     * Attaches an ORMObject to the session.
     *
     * @param objectToAttach ORMObject
     * @return ORMObject
     */
    public Organization attachOrganization(Organization objectToAttach);

    /**
     * Attaches/persists an ORMObject to the session/database.
     *
     * @param objectToPersist ORMObject
     */
    public void persistOrganization(Organization objectToPersist);


    /**
     * Select all organizations.
     *
     * @return SortedSet
     */
    public SortedSet<Organization> getAllOrganizations();

    /**
     * Select one organization.
     *
     * @param organizationId OrgId
     * @return Organization
     */
    public Organization getOrganization(long organizationId);

    /**
     * Select one organization by organization name
     *
     * @param orgName
     * @return
     */
    public Organization getOrganizationByName(final String orgName);
    
    /**
     * Returns the {@code id} of the {@code Organization} with the provided {@code name}.
     * @param orgName the name of the {@code Organization} to find
     * @return the {@code id} of the {@code Organization} if found, -1 otherwise
     */
    public long getOrgIdByName(String orgName); 

    /**
     * retrieves the default organization
     * @return
     */
    public Organization getDefaultOrganization();

    /**
     * determines if the given organization is the default organiztion
     * @param organization
     * @return true if this is the default organization
     */
    public boolean isDefaultOrganization(Organization organization);


    /**
     * mergers the detached Organization
     * @param organization Organization to merge
     * @return Organization
     */
    public Organization mergeOrganization(Organization organization);

    /**
     * method to create an organization
     * @return a newly created Organization
     */
    public Organization createOrganization();


    /**
     * Get a particular OrgLanguage based on the given id of the org_language table
     *
     * @param orgLangIid id
     * @return org language object based on the provided id, else null
     */
    public OrgLanguage getOrgLanguage(long orgLangIid);


    /*
     * Return a list of languages available for a given company with specified name
     * @param company to retrieve organization languages
     * @return Set of OrgLanguages that are currently available to the specified Organization
     */
    public List<OrgLanguage> getLanguagesInOrg(Organization orgName );


    /**
     * Query method for retrieving all major languages
     *
     * @return Set<OrgLanguage>
     */
    public Set<OrgLanguage> getLanguagesInAllOrg();

    /**
     * Query method to get an OrgLanguage based on its id and id in org_language table
     *
     * @param orgId long id for organization
     * @param langId string id for the language
     * @return OrgLanguage, LocalizableLanguage information for one organization
     */
    public OrgLanguage getOrgLanguageByOrgIdName(long orgId, String langId);

    /**
     * Query method to get an OrgTimeZone based on its id and id in org_timezone table
     *
     * @param orgId long id for organization
     * @param timeZoneId string id for the timezone
     *
     * @return OrgTimeZone, TimeZone information for one organization
     */
    public OrgTimeZone getOrgTimeZoneByOrgIdName(long orgId, String timeZoneId);

    /**
     * @return the time zone of the organization with the given name, ignoring case, or null
     */
    public OrgTimeZone getOrgTimeZoneByOrgIdNameIgnoreCase(long orgId, String timeZoneName);





    /**
     * Creates a list of OrgLanguage object from a set of Languages.
     * Also use this method when you want all languages for an org including the major languages.
     *
     * @param set of languages to query based on
     * @param org organization
     * @return list of OrgLanguage objects
     */
    public SortedSet<OrgLanguage> getOrgLanguagesFromLanguages(Set<Language> set, Organization org);

    /*
     * Return a list of timezones available for a given organization
     * @param organization to query
     * @return List of OrgTimeZones that are currently available to the specified Organization
     */
    public List<OrgTimeZone> getTimeZonesInOrg(Organization organization);

    /**
     * Helper method for returning the <code>OrgTimeZone</code> with the matching id from the provided <code>Collection</code> of
     * <code>OrgTimeZone</code> objects.
     *
     * @param timeZoneId      the id of the object on which a match should be performed.
     * @param orgTimeZones the <code>Collection</code> of <code>OrgTimeZone</code> objects to check.
     * @return the matching <code>OrgTimeZone</code> object, else <code>null</code>.
     */
    public OrgTimeZone getOrgTimeZoneWithId(String timeZoneId, SortedSet<OrgTimeZone> orgTimeZones);

    /**
     * Helper method for returning the <code>OrgLanguage</code> with the matching id from the provided <code>Collection</code> of
     * <code>OrgLanguage</code> objects.
     *
     * @param langId      the id of the object on which a match should be performed.
     * @param orgLanguages the <code>SortedSet</code> of <code>OrgLanguage</code> objects to check.
     * @return the matching <code>OrgLanguage</code> object, else <code>null</code>.
     */
    public OrgLanguage getOrgLanguageWithId(String langId, SortedSet<OrgLanguage> orgLanguages);


    /**
     * Returns a <code>List</code> of <code>Site</code> objects belonging to the specified <code>Organization</code>
     * that are available for the person or recipient who is currently logged in.
     * Once it has the list of sites from getSitesForRecipient, it also confirms the recipient permission
     * for VIEW_SITE on the Site level.  This is necessary because some users will be able to
     * view event domains in the organization, but NOT have access to the site level.
     * If we are unable to find a match for VIEW_SITE in the set that methodToUse provides,
     * then the site will not be added to the resultset. For this method VIEW_SITE was chosen,
     * but we could use any site permission.
     *
     * @return a <code>List</code> of available <code>Site</code> objects
     *         belonging to the specified <code>Organization</code>.
     */
    public List<Site> getSitesInOrg(final Organization organization);

     /**
     * Query method for obtaining <code>List</code> of all <code>Person</code> objects that belong to a
     * particular organization.
     *
     * @param org Organization
     * @param recipientToEdit This is the recipient currently being added/edited.  This person will NOT be returned, regardless of their eventually organization or coverage list.
     * @return List of Person objects that belong to a particular organization
     */
    public List<Person> getPersonsInOrg(final Organization org, final Person recipientToEdit);

    /**
     * Query method for obtaining <code>List</code> of all <code>Person</code> objects that belong to a
     * particular organization.  The user specified in the <code>setsToExclude</code> <code>Set</code>
     * will NOT be in the returned <code>List</code>.
     * <p/>
     * Method to Use: getPersonsInOrgByNameExactMatch
     *
     * @param personToRemove This is the recipient currently being added.  This person will NOT be returned, regardless of their eventually organization or coverage list.
     * @param org Organization
     * @param groupRecipToEdit This is the recipient currently being edited.  The associations will be processed, but the group itself won't be in this list.
     * @return List of Person objects that belong to a particular organization
     */
    public List<Person> getPersonsInOrgExcluding(final Person personToRemove, final Organization org, final Person groupRecipToEdit);

    /**
     * Method that returns all Individuals for an Organization, except thy own user.
     *
     * @param personId long
     * @param org      Organization
     * @return List all the individuals for this Organization.
     */
    public List<Person> getPersonsInOrgExcluding(final long personId, final Organization org);

    /**
     * Query method for obtaining <code>List</code> of all <code>Person</code> objects that belong to a
     * particular organization.
     *
     * @param organization Organization
     * @return List of Person IDs that belong to a particular organization
     */
    public List<Long> getPersonIDsInOrg( final Organization organization );

    /**
     * Get a list of all available countries in this organization.
     *
     * @param organization  the Organization whose countries you are obtaining
     * @return the List of <code>Country</code> within the specified <code>Organization</code>
     */
    public List<Country> getCountriesInOrg(Organization organization);

    /**
     * Returns a <code>Country</code> with a matching countryCode, from the specified organization.
     * @param organization the Organization for which you are getting a country from the country tables
     * @param countryCode the Country Code for the country that you are getting.
     * @return a <code>Country</code>, else null if there is no match.
     */
    public Country getCountriesInOrgByCountryCode(Organization organization, String countryCode);

    /**
     * Get a list of all available regions in this organization.
     *
     * @param organization  Organization
     * @return SortedSet
     */
    public SortedSet<Region> getRegionsInOrg(Organization organization);

    /**
     * This is a map that contains all the available persons and groups in the given event domain and organization.
     * If the recipToEdit is currently in the set of groups, their id will be null, since they are not available to be added.
     *
     * @param organization Organization
     * @param recipient initiator
     */
    public List<GroupableRecipient> getAvailableGroupsPersonsInOrg(final Organization organization, final Team recipient);

    /**
     * This works exactly the same as the method above except
     * for getting available Persons in schedules,
     * which is everyone in the given Org/event domain.
     *
     * @param organization Organization
     * @param coverageTimeframe CoverageTimeframe
     * @param personCurrentlyInUse Person
     * @return a <code>List</code> of <code>Person</code> objects
     *   that are availabe for calendar scheduling
     */
    public List<Person> getAvailableSchedulePersons(final Organization organization, final CoverageTimeframe coverageTimeframe, final Person personCurrentlyInUse);

    /**
     * Method to get the List representing persistent data for private devices in an organization.
     *
     * @param organization Organization
     * @return List for the table storing private devices
     */
    public List<OrgDeviceName> getOrgDeviceNames(Organization organization);

    /**
     * This method is used to get an instance of OrgDeviceName by organization and its name.
     * It is mainly used to detect duplicate device names in an organization when using a device name.
     * For example, if the user wants to rename the device to the same name. We should let the user know
     * there is a device configure via the same name. The method is also used to verify the device name,
     * i.e,. if there is a device configured under the name, the user should use this name to configure the device,
     * instead of putting a name of his / her own.
     *
     * @param organization Organzation context within
     * @param orgDeviceName Device Name to match
     * @return <code>PrivateDevice</code> matching criteria or <code>null</code> if none are found
     */
    public OrgDeviceName getOrgDeviceNameByName( final Organization organization, final String orgDeviceName );

    /**
     * We leveraged the cache in Organization for orgDeviceNames.
     * Whenever user changes device type from private to public,
     * all the device names have to be deleted for that device type.
     *
     * @param organization The organization that has this device type
     * @param deviceType Type of device Type.
     */
    public List<OrgDeviceName> getOrgDeviceNamesForDeviceType(final Organization organization, final DeviceType deviceType);

    /**
     * Get orgDeviceNames that may be used by users in the organization from the provided PrivateDevice set.
     *
     * @param user the <code>Person</code> asking for this information
     * @param deviceType is the type of device we are getting private orgDeviceNames for
     *
     * @return All matching orgDeviceName objects for a device type
     */
    public Collection<OrgDeviceName> getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(Person user, DeviceType deviceType);


    /**
     * Query method for obtaining public &amp; private data providers available to this Organization.
     * WARNING: This list my change in the future.
     *
     * @param organization Organization
     * @return List of all user-level service providers that has a provider containing background task provider instance
     */
    public List<OrgUserServiceProvider> getUserLevelProvidersInOrg(Organization organization);
    
    /**
     * Query method for obtaining public &amp; private data providers available to this Organization
     * for the given DeviceType.
     * WARNING: This list my change in the future.
     *
     * @param organization Organization
     * @param deviceType the device type that the provider should support
     * @return List of all user-level service providers for the given deviceType
     */
    public List<OrgUserServiceProvider> getUserLevelProvidersInOrgForDeviceType(Organization organization, DeviceType deviceType);


    /**
     * Get a <code>SortedSet</code> of all current coverages in this organization.
     *
     * @param organization the organization to find coverages within
     * @return a <code>SortedSet</code> of all current coverages in this organization
     */
    public SortedSet<Group> getCoveragesInOrg(Organization organization);

    /**
     * Method to save the organization model object to the database.
     *
     * @param organization
     */
    public void saveOrUpdateOrganization(Organization organization);

     /**
     * Generic method to save or update an OrgLDAP object.  An OrgLDAP object is organizational data. This method can't show-box the SaveFailedException from the underlying
     * saveOrUpdate method because those methods don't allow to propate a checked exception.
     *
     * @param org
     */
    public void saveOrUpdateOrgLDAP(OrgLDAP org);


    /**
     * Method for remove a device type(s) from an Organization.  All <code>OrgDeviceName</code>s associated with the device will be deleted.
     *
     * @param deviceTypes
     * @param organization
     * @return a <code>Map</code> indicating success or failure of operation.  Failed attempts indicate why failure occurred.
     */
    public Map<String, List<OrgDeviceName>> removeDeviceTypes(Collection<DeviceType> deviceTypes, Organization organization);

    /**
     * Method for remove a device type(s) from an Organization.  All <code>OrgDeviceName</code>s associated with the device will be deleted.
     *
     * @param deviceTypes
     * @param organization
     * @return a <code>Map</code> indicating success or failure of operation.  Failed attempts indicate why failure occurred.
     */
    public Map<String, List<OrgDeviceName>> removeDeviceTypes(Set<DeviceType> deviceTypes, Organization organization);

    /**
     * Method for remove a device type(s) from an Organization.  All <code>OrgDeviceName</code>s associated with the device will be deleted.
     *
     * @param deviceType
     * @param organization
     * @return a <code>Map</code> indicating success or failure of operation.  Failed attempts indicate why failure occurred.
     */
    public Map<String, List<OrgDeviceName>> removeDeviceType(DeviceType deviceType, Organization organization);


    /**
     * Method for saving an updated <code>Country</code>s identified by the <code>SortedSet</code>,
     * and is used to track mapped Organizations to access the persistent state of the object.
     *
     *
     * @param organization
     * @param editedCountries
     * @return a Map indicating which <code>Country</code>s were saved and updated, and a <code>List</code> of all associations that were modified.
     */
    public Map<String, List> saveOrUpdateCountries( final Organization organization, final SortedSet<Country> editedCountries);

    /**
     * Method for saving an updated <code>Language</code>s identified by the <code>Set</code>,
     * and is used to track mapped Organizations to access the persistent state of the object.
     *
     *
     * @param organization
     * @param editedLanguages
     * @return a Map indicating which <code>Language</code>s were saved and updated, and a <code>List</code> of all associations that were modified.
     */
    public Map<String, List> saveOrUpdateOrgLanguages( final Organization organization, final Set<Language> editedLanguages);

    /**
     * Method for saving an updated <code>TimeZone</code>s identified by the <code>Set</code>,
     * and is used to track mapped Organizations to access the persistent state of the object.
     *
     * @param organization
     * @param editedTimeZones
     * @return a Map indicating which <code>TimeZone</code>s were saved and updated, and a <code>List</code> of all associations that were modified.
     */
    public Map<String,List> saveOrUpdateOrgTimeZones( final Organization organization, final Set<TimeZone> editedTimeZones);

    /**
     * Method for saving an updated <code>Holiday</code>s identified by the <code>Set</code>,
     * and is used to track mapped Organizations to access the persistent state of the object.
     *
     * @param organization
     * @param editedHolidays
     * @return a Map indicating which <code>Holiday</code>s were saved and updated, and a <code>List</code> of all associations that were modified.
     */
    public Map<String, List> saveOrUpdateOrgHolidays( final Organization organization, final Collection<Holiday> editedHolidays );

    /**
     * Method for saving an updated <code>Cluster</code>s identified by the <code>Set</code>,
     * and is used to track mapped Organizations to access the persistent state of the object.
     *
     * @param organization
     * @param editedClusters
     * @return
     */
    public Map<String, List> saveOrUpdateOrgClusters( final Organization organization, final Set<Cluster> editedClusters );

    /**
     * Deletes the persistent instance that matches the specified <code>Organization</code> instance
     * from the datastore.
     * @param organization The <code>Organization</code> instance to delete from the datastore.
     */
    public void deleteOrganization( final Organization organization );


    /**
     * Deletes the persistent instance that matches the specified <code>Organization</code> parameter
     * from the datastore.
     * @param idOrg the id of the <code>Organization</code> to delete from the datastore.
     */
    public void deleteOrganization( final long idOrg );


    /**
     * Return a list of roles available for a given organization
     * @param organization the organization to access roles from
     * @return List of OrgRole objects
     */
    public List<OrgRole> getRolesInOrg( final Organization organization );


    /**
     * Return a list of roles available for a given org
     * Need to filter this list when its an admin screen.
     * Internal use only
     * @param organization the organization to access roles from
     * @return List of visible OrgRole objects
     */
    public List<OrgRole> getVisibleRolesInOrg(final Organization organization);

    /**
     * This method returns a set of <code>AdministrativeGroup</code> objects that the current
     * Recipient is allowed to see and is in their organization.
     * @param filteredAdminGroups
     * @param orgId
     * @param organization
     * @return Set of AdministrativeGroups that the current Recipient is allowed to see and is in their organization.
     */
    public Collection<AdministrativeGroup> getFilteredAdministrativeGroupsInOrg(Collection<AdministrativeGroup> filteredAdminGroups, String orgId, Organization organization);

    /**
     * Returns a SortedSet of <code>AdministrativeGroup</code>s that the logged in <code>Person</code> has a view permission for, for an organization.
     *
     * @param organization the <code>Organization</code> to obtain from.
     * @return a <code>SortedSet</code> of <code>AdministrativeGroup</code> objects, possibly empty.
     */
    public Collection<AdministrativeGroup> getViewableAdministrativeGroupsInOrg( Organization organization);

    /**
     * Returns a <code>SortedSet</code> of all default <code>AdministrativeGroup</code>s for an <code>Organization</code> also having a
     * <code>Permission</code> with a matching name.
     *
     * @param organization the <code>Organization</code> to obtain from.
     * @param permissionNamesToMatch the <code>Set</code> of <code>Permission</code> names to match.
     * match groups with all of these permissions.
     * @return a <code>Set</code> of <code>AdministrativeGroup</code> objects, possibly empty.
     */
    public Collection<AdministrativeGroup> getAdministrativeGroupsInOrg( Organization organization,
            Collection<String> permissionNamesToMatch);

    /**
     * Method for returning a <code>Collection</code> of all the
     * <code>AdministrativeGroup</code>s in the supplied <code>Organization</code>.
     *
     * @param organization the <code>Organization</code> to query for groups within.
     * @return a <code>Collection</code> of all <code>AdministrativeGroup</code>s in the provided <code>Organization</code>.
     */
    public Collection<AdministrativeGroup> getAllAdministrativeGroupsInOrg( final Organization organization );


    /**
     * Method for obtaining a <code>List</code> of <code>AdministrativeGroup</code> objects
     * available for a particular organization with the specified <code>Set</code> of permissions
     * exclusing any administrative groups that is sent in
     *
     * @param administrativeGroupToRemove <code>AdministrativeGroup</code> that should be excluded from the list being returned
     *                          based on the assigned <code>Permission</code> objects.  If <code>null</code>, all groups
     *                          with any or no group permissions will be returned.
     * @param organization a <code>Organization</code> containing possible the question production groups
     * @return a <code>List</code> of <code>AdministrativeGroup</code> objects matching the criteria, empty if none are found.
     */
    public Collection<AdministrativeGroup> getOtherAdministrativeGroupsInOrg(AdministrativeGroup administrativeGroupToRemove, Organization organization);


    /**
     * List available holidays within the organization
     * @param organization  specified organization
     * @return a list of holidays
     */
    public List<Holiday> getHolidaysInOrg( final Organization organization );
    
    
    /**
     * List available holidays within the organization applicable for a particular {@link Country}
     * @param organization  specified organization
     * @param country the {@link Country} holiday queries apply to
     * @return a list of holidays
     */
    public List<Holiday> getHolidaysInOrgWithCountry( final Organization organization, final Country country );


    /**
     * Apend selected standard holidays to the organization
     *
     * @param organization organization
     * @param selectedHolidays result of user selection on ui
     */
     public void addStandardHolidaysToOrg( final Organization organization, final List<String> selectedHolidays );


    /**
     * Remove selected holiday from the organization.
     *

     * @param organization the organization
     * @param selectedHolidays  a list of selected holidays to be removed
     */
    public void removeHolidaysFromOrg( final Organization organization, final List<String> selectedHolidays );


    /**
     * Retrieve holidays configured by the organization.
     *
     * @param organization the organization we want to get custom holidays
     * @return a list of custom holidays
     */
    public List<Holiday> getCustomHolidaysInOrg( final Organization organization );


    /**
     * Save custom holidays into org.
     *
     * @param organization the organization where holidays will be assigned
     * @param customHolidayNames the selected pre-defined holidays in java.util.Calendar string constant.
     */
    public void addCustomHolidaysToOrg( final Organization organization, final List<String> customHolidayNames );

    /**
     * This method will retrieve a list of all the recipients in the organization.
     * If it is called by a JMS callback or RemoteRecipient, then all users should be retrieved
     * since they cannot have permissions for a group or recipient.
     * Otherwise, the permissions should be checked against the currently logged in user.
     *
     *
     * @param organization Organization
     * @param personToExclude
     * @return List
     */
    public List<Recipient> getAllRecipientsInOrg(final Organization organization, final Person personToExclude);

    /**
     * Retrieve LDAP Domains in Organization organization
     *
     * @param orgId
     * @param orgLDAPDomainName
     * @return OrgLDAPDomain
     */
    public OrgLDAPDomain getOrgLDAPDomainByNameInOrg(long orgId, String orgLDAPDomainName);

    /**
     * add the custom attribute category with the given name into orgCustomCategories
     *
     * @param name - the name of the CustomAttributeCategory to add to the organization
     * @param organization the organization to get the CustomAttributeCategory from.
     */
    public void addCustomAttributeCategory(final String name, final String organization);

    /**
     * delete the custom attribute category with the given name from orgCustomCategories
     * @param name the name of the CustomAttributeCategory to delete.
     * @param organization the organization to get the CustomAttributeCategory from.
     */
    public void removeCustomAttributeCategory(final String name, final String organization);

    /**
     * This method is primarily used via the Service layer to
     * add a new attribute..
     * @param organizationStr the name of the Organization this Category will be added to.
     * @param category the CustomAttributeCategory to add.
     */
    public void addCustomAttributeCategory(final String organizationStr, final CustomAttributeCategory category);


     /**
     * Retrieve specified CustomAttributeCategory from selected organization
     *
     * @param orgId id for the organization uses this attribute
     * @param primaryKey primarykey for the attribute
     * @return CustomAttribute Object based on the specified Key else null
     *
     */
    public CustomAttributeCategory getCustomAttributeCategoryByExternalKey(long orgId, String primaryKey);

    /**
     * Get custom attribute by using external key
     * @param orgId  the organization uses this attribute
     * @param key the key of the attribute
     * @return Attribute Object based on the specified External Key  else null
     *
     */
    public Attribute getCustomAttributeByExternalKey(long orgId, String key);

    /**
     * Retrieve custom field from configured organization
     *
     * @param orgId a field for the organization uses this field
     * @param key the key for the field
     * @return configured custom field Object based on the specified Key else null
     *
     */
    public CustomField getCustomFieldByExternalKey(long orgId, String key);

    /**
     * Remove the specified CustomField&gt; from organization organization
     *
     * @param fieldName the fieldName to remove
     * @param organization for the field associates
     *
     */
    public void removeCustomField(final String fieldName, final String organization);

    /**
     * Remove custom fields from a particular Organization
     *
     *
     * @param organizationStr
     * @param customFields
     * @return
     */
     public Map<String, String> removeCustomFields(final String organizationStr, final Collection<String> customFields);


    /**
     * add a custom field specified by users into organization organization
     * @param organization for the field added to
     * @param customField custom field object
     *
     */
    public void addCustomField(final String organization, final CustomField customField);


    /**
     * Add a custom field and remove any CustomPageResponseData   that requires the specified fields to exist.
     *
     * @param organizationStr the organization we are adding/replacing
     * @param customField the custom field to add
     * @param fieldsToIgnore a list of CustomField names that will be ignored when establishing a new CustomPage Response.
     */
    public void addCustomField(final String organizationStr, final CustomField customField, final Collection<String> fieldsToIgnore);


    /**
     * retrieve configured CustomField from specified organization
     *
     * @param selectedOrganization organization to be approached
     * @param field fieldName to search
     * @return configured CustomField Object based on selected field  else null
     */
    public CustomField getCustomField(String selectedOrganization, String field);


    /**
     * retrieve OrgLDAPDomains Object base on orgId
     *
     * @param orgId id of the orgLDAPDomain
     * @return orgLDAPDomainObject base on the provide Id else null
     */
    public OrgLDAPDomain getOrgLDAPDomain(long orgId);

    /**
     * Removes custom EventDomains from an Organization
     *
     * @param eventDomainNames EventDomains being removed
     * @param orgName Name of Organziation containing the specified EventDomains being removed
     */
    public ArrayList<String> removeEventDomains(String orgName
    , Collection<String> eventDomainNames);

    /**
     * This method should only change the default EventDomain attached
     * to an Organization.  It should NOT update all the other domains.
     *
     * @param orgName Organization containing the EventDomain being modified
     * @param domain new default EventDomain
     */
    public void setDefaultEventDomain(String orgName
    , EventDomain domain);

    /**
     * Removes the OrgDeviceNames with the given Ids from this Organization
     * <P>
     * This method deletes the OrgDeviceNames with 
     * the specified names in the command  from this Recipient.  If no OrgDeviceNames matching are 
     * found, no action will be taken.
     * @param organizationName the name of the Organization we want to remove EventDomains from
     * @param orgDeviceNames the Ids of the OrgDeviceNames to delete
     */
    public void deleteOrgDeviceNames(String organizationName
    , Collection<String> orgDeviceNames);

    /**
     * Method for returning the <code>OrgDeviceName</code> object with the given <code>id</code> parameter.
     *
     * @param organization the <code>Organization</code> to use within.
     * @param id the id of the <code>OrgDeviceName</code> object to retrieve.
     * @return the <code>OrgDeviceName</code> matching the supplied id parameter, or <code>null</code> if not found.
     */
    public OrgDeviceName getOrgDeviceName(Organization organization, Long id);

    /**
     * Method for return the count of system defined organizations in the system.
     *
     * @return the number of system organizations in the system.
     */
    public int getSystemOrganizationCount();

     /**
     * Checks for if a company is unique
     *
     * @param name Name of company
     * @return true if the company name is unique <code>false</code> if non-unique
     */
    public boolean checkIfCompanyNameExists(String name, Long id);

    /**
     * This method returns true if the org device name name is unique.
     * <p/>
     *
     * @param name the name of the device to check.
     * @param devicetype the type of device being added/updated.
     * @param id the id of the org device name being edited.
     * @return true if the device name is unique false otherwise.
     */
    public boolean checkIfOrgDeviceNameNameExists(String name, DeviceType devicetype, Long id);

    /**
     * Returns a <code>List</code> of all the <code>CustomPage</code> objects available to the supplied <code>Organization</code>.
     * @param organization
     * @return <code>List</code> of all the <code>CustomPage</code> objects available to the supplied <code>Organization</code>,
     * or an empty <code>List</code> if there are none.
     */
    public List<CustomPage> getCustomPagesInOrg(final Organization organization);

    /**
     * Adds the standard holidays of the given site to the organization.
     */
    public void addStandardHolidaysFromSite( final Organization org, final Site site );

    
    /**
     * Get the locked collection of {@code Person} objects that use the supplied {@code OrgLDAPDomain}.
     * 
     * @param ldapDomain the {@code orgLDAPDomain} for which to search users which reference it
     * @return an unmodifiable list of {@code Person} objects which use the supplied
     * {@code OrgLDAPDomain}, or an empty list if no {@code OrgLDAPDomain}s are found.
     * @throws TelviRoForeignKeyViolationException if {@code ldapDomain} is {@code null}
     * or {@code ldapDomain.getId()} is 0.
     * @throws IllegalStateException if the {@code OrgLDAPDomain} cannot be found
     */
    public Collection<Person> getPersonsUsingOrgLDAPDomain(OrgLDAPDomain ldapDomain);
    
    
    /**
     * Get the company set as the company template for the system.
     * 
     * @return the company with the isTemplate flag set to true.
     */
    public Organization getCompanyTemplate();
    
    
    /**
     * Copies roles from company template to company to be setup.  For this to work, the 
     * company template must be setup in the database.
     * <br>
     * <b>Dependent Method:</b> getCompanyTemplate<br>
     * <b>Dependent Method:</b> saveOrUpdateOrgRole<br>
     * 
     * @see #getCompanyTemplate()
     * @param org the organization to copy the roles to.
     */
    public void copyTemplateCompanyRoles(Organization org);
    
    /**
     * Gets all companies that this person has access to.  This is based on their permissions.
     * 
     * @param person
     * @return
     */
    public SortedSet<Organization> getOrganizationsByUser(Person person);
    
    /**
     * Method for saving <code>OrgQuota</code> objects detailing licenses for users,
     * @param organization the organization issue licences to
     * @param licenses <code>Set</code> of {@link OrgQuota}s 
     */
    public void saveOrUpdateOrgQuotas(Organization organization, Set<OrgQuota> licenses);
    
    /**
     * Method for returning quota groups, together with counts for each quota i.e.
     * user, group, and mobile user quota counts across companies.
     * @param organization the organization issuing licences to
     * @return count of combined quotas 
     */
    public OrgQuotas getCompanyQuotaTotals(final  Organization organization);
    
    
    /**
     * Place holder method for returning quota groups, together with counts for 
     * each quota i.e. user, group, and mobile user quota counts across companies.
     * @return list count of combined quotas 
     */
    public List<OrgQuotas> getAllCompanyQuotaTotals();
    
    /**
     * Gets the total number of user quota for all companies
     * 
     * @return the total user quota
     */
    public Integer getTotalUserQuota();
    
    /**
     * Gets the total number of group quota for all companies
     * 
     * @return the total group quota
     */
    public Integer getTotalGroupQuota();
    
    /**
     * Gets the total number of mobile user quota for all companies
     * 
     * @return the total mobile user quota
     */
    public Integer getTotalMobileUserQuota();
    
    /**
     * This method determines if any company has exceeded the quota usage for the license.
     * @return true if any company is over quota, or false.
     */
    public boolean hasAnyQuotaExceededLicense();
    
    /**
     * This method finds a company using the name specified.  If not found, or invalid info is passed in,
     * then exceptions are thrown to indicate that this is an errant condition.  Each specific exception needs further details.
     *
     * @param companyName
     * @return
     * @throws TelviRoCompanyUnrecognizedException
     * @throws TelviRoCompanyNotSpecifiedException
     * @throws TelviRoCompanyInvalidStateException
     */
    public Organization validateCompany(String companyName) throws TelviRoCompanyNotSpecifiedException, TelviRoCompanyUnrecognizedException, TelviRoCompanyInvalidStateException;
    
    /**
     * Creates the permission grants for the company.
     * This is necessary for the first company created in the system.
     * Without this when using it in it's 'templated form', the only permissiong
     * grant existing is to TEMPLATE company.  When you apply that to the new, it
     * retains the parent reference and the permissions don't work.  Hibernate 
     * still updates the new company to 'expect' to reference TEMPLATE.
     * @param newComp
     */
    public void copyPermissionsGrant(Organization newComp);

    /**
     * method to return an org time zone when given a string timezone
     */
    public TimeZone getTimeZoneByName(String timezone);
    
    /**Method for persisting a <code>EventDomain</code>
     * @param eventDomain
     * */
        
    public void saveOrUpdateDomain(EventDomainImpl eventDomain);

    /**
     * @return true when another LDAP configuration of the organization has the given name
     */
    boolean checkIfLDAPNameExists(Long organizationId, String name, Long ldapId);

    /**
     * @return true when persons of the organization log on through the given LDAP configuration
     */
    boolean hasLDAPUsers(Long organizationId, Long orgLDAPId);

    public OrgLDAP getOrgLDAPByNameInOrg(long organizationId, String name);

    /**
     * The LDAP configuration with the given id; it must belong to the organization, else a
     * TelviRoRuntimeException is thrown. Never returns null.
     */
    public OrgLDAP getOrgLDAP(Organization organization, long orgLDAPId);

    /**
     * @return the ids of the organizations whose status is one of the given ones
     */
    public List<Long> getAllOrganizationIdsWithStatus(List<OrganizationStatus> status);

    /**
     * @return the global SAN location (configuration parameter SAN_LOCATION), or null when it is
     *         not configured
     */
    public String getSANLocation();

    /**
     * @return true when a global SAN location is configured
     */
    public boolean isGlobalSANLocationExist();

    /**
     * Moves the organization's company constants from the old hostname prefix to the new one: every
     * constant value holding a URL whose host starts with the old prefix gets the new prefix.
     */
    public void moveCompanyConstants(Organization organization, String newHostnamePrefix, String oldHostnamePrefix);

    /**
     * @return true when the revisions of the organization's groups are written to Kafka, that is
     *         when its audit store producer service (company constant AUDITSTORE_PRODUCER_SERVICE) is on
     */
    public boolean isWritingGroupRevisionsToKafka(Organization organization);
}
