package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.AdministrativeGroupPermission;
import com.mitebex.apex.access.Permission;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.OrgLDAPDomain;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.messaging.FastAccessScenario;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.foundation.attribute.Validatable;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The model object of a user in the system.
 */
public interface Person extends GroupableRecipient, Validatable, AuditableModelObject {

    /**
     * Retrieves a set of all of the devices owned by the person.
     * 
     * @return set of devices owned.
     */
    public Set<Device> getOwnedDevices();

    /**
     * Gets all the devices this person owns of the given type
     * 
     * @param deviceType the device type to get
     * @return the devices this person owns of the given type
     */
    public Set<Device> getOwnedDevices(DeviceType deviceType);

    /**
     * Gets all the devices this person owns of the given type
     * 
     * @param deviceType the device type to get
     * @param includeDevicesOriginalOperator
     * @return the devices this person owns of the given type
     */
    public Set<Device> getOwnedDevices(DeviceType deviceType, boolean includeDevicesOriginalOperator);

    /**
     * Gets the types of devices that this person owns.
     * 
     * @return the types of devices owned by this person
     */
    public Collection<DeviceType> getOwnedDeviceTypes();

    /**
     * Assigns a new device to this person.
     * 
     * @param device the new device to be assigned.
     */
    public void addOwnedDevice(final Device device);

    /**
     * Removes the device from the Person
     * 
     * @param device the device to be removed
     */
    public void removeOwnedDevice(final Device device);

    /**
     * Gets the organization device names of the devices that this person owns.
     * 
     * @return the organization device names of the devices owned by this person
     */
    public Collection<OrgDeviceName> getOwnedOrgDeviceNames();

    /**
     * Finds out if this person owns the given device
     * 
     * @param ownedDevice the device to check
     * 
     * @return true if this person owns the device, false otherwise
     */
    public boolean hasOwnedDevice(Device ownedDevice);

    /**
     * Finds out if this person owns the given device
     * 
     * @param deviceId the ID of the device to check
     * 
     * @return true if this person owns the device, false otherwise
     */
    public boolean hasOwnedDevice(int deviceId);

    /**
     * Indicates whether or not this person belongs to a site that is flagged as active.
     * 
     * @return Returns <code>true</code> if the site is marked as active.
     */
    public boolean isInActiveSite();

    /**
     * Indicates whether or not this person belongs to an organization that is marked as active.
     * 
     * @return Returns <code>true</code> if the organization is marked as active.
     */
    public boolean isInActiveOrganization();

    /**
     * Returns true if the organization status is ASSIGNED.
     * 
     * @return TRUE if ASSIGNED
     */
    public boolean isInAssignedOrganization();

    /**
     * Returns true if the organization status is MAINTENANCE.
     * 
     * @return TRUE if MAINTENANCE
     */
    public boolean isInMaintenanceOrganization();

    /**
     * Returns true if the organization status is TEST.
     * 
     * @return TRUE if TEST
     */
    public boolean isInTestOrganization();

    /**
     * Returns true if the organization status is TERMINATED.
     * 
     * @return TRUE if TERMINATED
     */
    public boolean isInTerminatedOrganization();

    /**
     * Gets the device that this Person owns with the given name.
     * 
     * @param deviceName the name of the device to find
     * @return the object of the device found or null if not found
     */
    public Device getOwnedDevice(String deviceName);

    /**
     * Returns a List of IDs of the device that this Person owns.
     * 
     * @return a list of IDs of the devices owned by this person.
     */
    public List<Long> getOwnedDeviceIds();

    /**
     * Returns the names of the devices that this Person owns.
     * 
     * @return List of the names of the devices that this Person owns.
     */
    public List<String> getOwnedDeviceNames();

    /**
     * 
     * Returns all the devices that this person owns as a list ordered by the <code>sequenceNumber</code>.
     * 
     * @return List of devices in ascending order of <code>sequenceNumber</code>.
     */
    public List<Device> getOrderedOwnedDevices();

    /**
     * Returns this next device sequence number for a person
     * 
     * @return the next device sequence number for a person
     */
    public int getNextDeviceSequenceNumber();

    /**
     * Returns the web credential type.
     * 
     * @return the web credential type.
     */
    public CredentialType getWebCredentialType();

    /**
     * @return TRUE if the Credential has expired
     */
    public boolean hasCredentialExpired();

    /**
     * @return number of days until Credential expires
     */
    public long getDaysUntilCredentialExpires();

    /**
     * Get the number of days until the password expires
     * 
     * @return number of days
     */
    public long daysUntilCredentialExpires();

    /**
     * @return A Set of HistoricalCredential objects
     */
    public Set<HistoricalCredential> getHistoricalCredentials();

    /**
     * Sets the web credential type.
     * 
     * @param webCredentialType the web credential type.
     */
    public void setWebCredentialType( CredentialType webCredentialType );

    /**
     * Returns an indication if the person has been authenticated and provided a valid username and password before.
     * 
     * @return an indication if the person has been authenticated and provided a valid username and password before.
     */
    public boolean isAuthenticated();

    /**
     * Sets the authentication state.
     * 
     * @param authenticated The authentication state.
     */
    public void setAuthenticated( boolean authenticated );

    /**
     * Checks if the specified permission is available for this person.
     * 
     * @param permissionName Name of the permission to check.
     * @return <code>true</code>, if permission is available.
     */
    public boolean hasPermission( String permissionName );

    /**
     * Checks if this person has the specified role assigned.
     * 
     * @param roleName The role to check.
     * @return <code>true</code>, if the role is assigned.
     */
    public boolean hasRole( String roleName );

    /**
     * Returns the site for this person.
     * 
     * @return the site
     */
    public Site getCurrentSite();

    /**
     * Returns ID of site for this person.
     * 
     * @return the ID of the person's current site
     */
    public long getCurrentSiteId();

    /**
     * Returns the ID of the country associated with the site of this person.
     * 
     * @return the ID of the country of the person's current site.
     */
    public long getCurrentCountryId();

    /**
     * Sets the site to the specified site object.
     * 
     * @param site The site to be set.
     */
    public void setCurrentSite( Site site );

    /**
     * Returns the first name of this person.
     * 
     * @return The first name.
     */
    public String getFirstName();

    /**
     * Sets the first name.
     * 
     * @param firstName The name to set.
     */
    public void setFirstName( String firstName );

    /**
     * Returns the last name.
     * 
     * @return The last name.
     */
    public String getLastName();

    /**
     * Returns the full name of person as last name, first name. If both are empty, display name.
     * 
     * @return The fullname.
     */
    public String getFullName();

    /**
     * Returns the shortname of the person as first name, last name. If both are empty, display name.
     * 
     * @return The shortname.
     */
    public String getShortDisplayName();

    /**
     * Sets the lastname.
     * 
     * @param lastName The name to set.
     */
    public void setLastName( String lastName );

    /**
     * Returns the preferred language.
     * 
     * @return The preferred language.
     */
    public OrgLanguage getPreferredLanguage();

    /**
     * Returns the preferred languageId or 0 if its not set.
     * 
     * @return The preferred languageId.
     */
    public long getPreferredLanguageId();

    /**
     * Checks if a Preferred Language is set for this Person.
     * 
     * @return Returns <true> if a Preferred Language is set for this Person, otherwise <false>.
     */
    public boolean hasPreferredLanguage();

    /**
     * Sets the preferred language.
     * 
     * @param preferredLanguage The preferred language to set.
     */
    public void setPreferredLanguage( OrgLanguage preferredLanguage );

    /**
     * Returns the preferred time zone.
     * 
     * @return The preferred time zone.
     */
    public OrgTimeZone getPreferredTimezone();

    /**
     * Returns the alternate time zone.
     * 
     * @return The alternate time zone.
     */
    public OrgTimeZone getAlternateTimezone();

    /**
     * Returns the preferred TimeZoneId or 0 if its not set.
     * 
     * @return The preferred TimeZoneId.
     */
    public long getPreferredTimezoneId();

    /**
     * Checks if a Preferred Time Zone is set for this Person.
     * 
     * @return Returns <true> if a Preferred Time Zone is set for this Person, otherwise <false>.
     */
    public boolean hasPreferredTimezone();

    /**
     * Sets the preferred time zone.
     * 
     * @param timezone The preferred time zone to set.
     */
    public void setPreferredTimezone( OrgTimeZone timezone );

    /**
     * Alternate way of setting the preferred timezone. This way will also update the alternateTimezone if needed.
     * 
     * @param userselectedTimezone The user selected preferred timezone.
     */
    public void changePreferredTimeZone( OrgTimeZone userselectedTimezone );

    /**
     * Returns the name of the person's pre-recorded name (speech impression).
     * 
     * @return The name of the person's pre-recorded name.
     */
    public String getRecordedName();

    /**
     * Set the name of the person's pre-recorded name.
     * 
     * @param recordedName The name of the person's pre-recorded name (speech impression).
     */
    public void setRecordedName( String recordedName );

    /**
     * Returns the login name to access the web interface.
     * 
     * @return The login name to access the web interface.
     */
    public String getWebLogin();

    /**
     * Set the login name to access the web interface.
     * 
     * @param webLogin The login name for the web interface.
     */
    public void setWebLogin( String webLogin );

    /**
     * Returns the login name to access the web interface, in lowercase.
     * 
     * @return The login name to access the web interface, in lowercase.
     */
    public String getLowerWebLogin();

    /**
     * Set the login name to access the web interface.
     * 
     * @param lowerWebLogin The login name for the web interface.
     */
    public void setLowerWebLogin( String lowerWebLogin );

    /**
     * Returns the password to access the web interface.
     * 
     * @return The password to access the web interface.
     */
    public String getWebPassword();

    /**
     * Set the password to access the web interface.
     * 
     * @param webPassword The password for the web interface.
     */
    public void setWebPassword( String webPassword );

    /**
     * Sets the password, also telling if it is already encrypted or not
     * 
     * @param webPassword The password for the web interface.
     * @param isEncrypted whether the password is already encrypted
     */
    public void setWebPassword( String webPassword, boolean isEncrypted );

    /**
     * @return Returns the time when the password was changed
     */
    public Date getWebPasswordChange();

    /**
     * Associate LDAP domain with Person
     * 
     * @param ldapDomain as LDAP domain which is related to user
     */
    public void setLDAPDomain( OrgLDAPDomain ldapDomain );

    /**
     * Gets the LDAP domain of this person.
     * 
     * @return the LDAP domain associated with this person
     */
    public OrgLDAPDomain getLDAPDomain();

    /**
     * @return the code of the preferred language, null when none is set
     */
    public default String getPreferredLanguageCode() {
        OrgLanguage language = getPreferredLanguage();
        return language == null ? null : language.getCode();
    }

    /**
     * @return the language code of the current site, null when there is no site or site language
     */
    public default String getSiteLanguageCode() {
        Site site = getCurrentSite();
        OrgLanguage language = site == null ? null : site.getLanguage();
        return language == null ? null : language.getCode();
    }

    /**
     * Sets the date/time of the last change of the web password.
     * 
     * @param webPasswordChange The last date/time the web password was changed.
     */
    public void setWebPasswordChange( Date webPasswordChange );

    /**
     * Returns the login name to access the phone interface.
     * 
     * @return The login name to access the phone interface.
     */
    public String getPhoneLogin();

    /**
     * Set the login name to access the phone interface.
     * 
     * @param phoneLogin the login name to access the phone interface
     */
    public void setPhoneLogin( String phoneLogin );

    /**
     * Returns the password to access the phone interface.
     * 
     * @return The password to access the phone interface.
     */
    public String getPhonePassword();

    /**
     * Set the password to access the phone interface.
     * 
     * @param phonePassword The password to access the phone interface.
     */
    public void setPhonePassword( String phonePassword );

    /**
     * Sets the password, also telling if it is already encrypted or not
     * 
     * @param phonePassword The password to access the phone interface.
     * @param isEncrypted whether the password is already encrypted
     */
    public void setPhonePassword( String phonePassword, boolean isEncrypted );

    /**
     * Returns the status of the person.
     * 
     * @return The status.
     */
    public Status getStatus();

    /**
     * Sets the status of the person.
     * 
     * @param status The status to set.
     */
    public void setStatus( Status status );

    /**
     * Returns if the person is enabled for Mobile access.
     * 
     * @return Returns the hasMobileAccess.
     */
    public boolean getHasMobileAccess();

    /**
     * Sets the mobile access status.
     * 
     * @param hasMobileAccess The mobile access status to set.
     */
    public void setHasMobileAccess( boolean hasMobileAccess );

    /**
     * Returns a set of administrative groups.
     * 
     * @return The set of administrative groups
     */
    public Set<AdministrativeGroup> getAdministrativeGroups();

    /**
     * 
     * @return set of AdministrativeGroup with ADMIN permission
     */
    public Collection<AdministrativeGroup> getAdminAdministrativeGroups();

    /**
     * 
     * @return set of AdministrativeGroup with VIEW permission
     */
    public Set<AdministrativeGroup> getViewableAdministrativeGroups();

    /**
     * Returns the iterator for administrative groups.
     * 
     * @return Iterator of administrative groups.
     */
    public Iterator<AdministrativeGroup> getAdministrativeGroupsIterator();

    /**
     * Get <code>Collection<AdministrativeGroup></code> that have manage subscriptions permission
     * 
     * @return Collection of AdministrativeGroup for managed subscriptions
     */
    public Collection<AdministrativeGroup> getManagedSubscriptionAdminGroups();

    /**
     * Sets the administrative groups.
     * 
     * @param administrativeGroups The set of administrative groups.
     */
    public void setAdministrativeGroups( Set<AdministrativeGroup> administrativeGroups );

    /**
     * Adds an administrative group to the list of administrative groups.
     * 
     * @param administrativeGroup The group to be added.
     */
    public void addAdministrativeGroup( AdministrativeGroup administrativeGroup );

    /**
     * Adds a collection of administrative groups to this person's list of administrative groups.
     * 
     * @param administrativeGroups A collection containing the groups to be added.
     */
    public void addAllAdministrativeGroups( Collection<AdministrativeGroup> administrativeGroups );

    /**
     * Removes an administrative group from the list of administrative groups.
     * 
     * @param administrativeGroup The group to be removed.
     */
    public void removeAdministrativeGroup( AdministrativeGroup administrativeGroup );

    /**
     * Removes an administrative group from the list of administrative groups by specified ID.
     * 
     * @param administrativeGroupId The ID of the group to be removed.
     */
    public void removeAdministrativeGroup( long administrativeGroupId );

    /**
     * Checks whether the administrative group given is in the persons list of administrative groups.
     * 
     * @param administrativeGroup The administrative group to be checked for.
     * @return Returns TRUE is the administrative group is in the persons list of administrative groups.
     */
    public boolean hasAdministrativeGroup( AdministrativeGroup administrativeGroup );

    /**
     * Change the order in the list of devices of this person.
     * 
     * @param deviceId The id of the device to move up one step.
     */
    public void moveDeviceUp(long deviceId);

    /**
     * Change the order in the list of devices of this person.
     * 
     * @param deviceId The id of the device to move down one step.
     */
    public void moveDeviceDown(long deviceId);

    /**
     * Change the order in the list of devices of this person.
     * 
     * @param deviceId The id of the device to move to the first position.
     */
    public void moveDeviceFirst(long deviceId);

    /**
     * Change the order in the list of devices of this person.
     * 
     * @param deviceId The id of the device to move to the last position.
     */
    public void moveDeviceLast(long deviceId);

    /**
     * Whether this objects status is Active or not
     */
    @Override
    public boolean isActive();

    /**
     * Whether this object has been persisted
     */
    @Override
    public boolean isNew();

    /**
     * Get permissions associated with this person.
     *
     * @return The permissions
     */
    public List<Permission> getPermissions();

    /**
     * Returns the permissions this person is authorized for among the given ones.
     *
     * @param permissionsToCheck A Collection of Integers representing the permissions to be checked
     * @return authorized permission
     */
    public Set<Permission> getAuthorizedPermissions(Collection<Integer> permissionsToCheck);

    /**
     * Checks whether the person has a particular permission associated with an AdministrativeGroup.
     *
     * @param administrativeGroup The administrative group to be checked for.
     * @param administrativeGroupPermission The permission to look for.
     * @return Returns TRUE is the person has the administrative group permission.
     */
    public boolean hasAdminGroupPermission(AdministrativeGroup administrativeGroup, AdministrativeGroupPermission
            administrativeGroupPermission);

    /**
     * Checks whether the current person has the USE administrative group permission for the given person.
     *
     * @param person The person to be checked for.
     * @return Returns TRUE is the current person has the administrative group permission.
     */
    public boolean hasUseAdminGroupPermission(Person person);

    /**
     * Checks whether the current person has the VIEW administrative group permission for the given person.
     *
     * @param person The person to be checked for.
     * @return Returns TRUE is the current person has the administrative group permission.
     */
    public boolean hasViewAdminGroupPermission(Person person);

    /**
     * Checks whether the current person has the EDIT administrative group permission for the given person.
     *
     * @param person The person to be checked for.
     * @return Returns TRUE is the current person has the administrative group permission.
     */
    public boolean hasEditAdminGroupPermission(Person person);

    /**
     * Checks whether the current person has the DELETE administrative group permission for the given person.
     *
     * @param person The person to be checked for.
     * @return Returns TRUE is the current person has the administrative group permission.
     */
    public boolean hasDeleteAdminGroupPermission(Person person);

    /**
     * Checks whether the given person has permission to manage people's subscriptions in the given administrative group.
     *
     * @param groups The administrative group to check.
     *
     * @return TRUE if the given person has permission to manage subscriptions for the given administrative group, FALSE
     * otherwise.
     */
    public boolean hasManageSubscriptionsAdminGroupPermission(AdministrativeGroup groups);

    /**
     * Get the final recipient(s) of this person. If on vacation, could be replacement for vacation replacement. If on
     * global replacement, could be replacement person.
     *
     * @param date The date to check for.
     * @param recipients The original recipient persons to replace.
     * @return The replacement recipients.
     */
    public Set<Person> getActualRecipients(final Date date, final Set<Person> recipients);

    /**
     * Get the list of vacation replacements for this person.
     *
     * @return The vacation replacements.
     */
    public Set<VacationReplacement> getVacationReplacements();

    /**
     * Get the list of global vacation replacements for this person.
     *
     * @return The vacation replacements.
     */
    public Set<GlobalVacationReplacement> getGlobalVacationReplacements();

    /**
     * Get the list of coverage vacation replacements for this person.
     *
     * @return The vacation replacements.
     */
    public Set<CoverageVacationReplacement> getCoverageVacationReplacements();

    /**
     * Remove a vacation replacement from a persons list (both target and source).
     *
     * @param replacement Replacement to remove.
     */
    public boolean removeVacationReplacement(VacationReplacement replacement);

    /**
     * Remove a vacation replacement where replacement person is same as the one provided in the target of the person.
     *
     * @param replacement Replacement to remove.
     */
    public boolean removeTargetVacationReplacement(VacationReplacement replacement);

    /**
     * Check if the person is a merged account.
     *
     * @return TRUE if the person is a merged account, FALSE otherwise.
     */
    public boolean isMergedAccount();

    /**
     * Check if the user has Company admin granted
     *
     * @return true if the user has CompanyAdmin
     */
    public boolean isCompanyAdmin();

    /**
     * Check if the user has SuperAdmin granted
     *
     * @return true if the user has SuperAdmin
     */
    public boolean isSuperAdmin();

    /**
     * Check if the user has SupportUser granted
     *
     * @return true if the user has SupportUser
     */
    public boolean isSupportUser();

    /**
     * Check if the user has Developer granted
     *
     * @return true if the user has Developer
     */
    public boolean isDeveloper();

    /**
     * This method will return true is this Person has no permissions assigned.
     *
     * @return true if this Person has no permission assigned, false otherwise.
     */
    public boolean isUser();

    /**
     * Add a vacation replacement to a person.
     *
     * @param replacement Replacement to add.
     */
    public void addVacationReplacement(VacationReplacement replacement);

    /**
     * Retrieve a global vacation replacement with the provided id.
     *
     * @param id The id of the global vacation replacement to retrieve.
     * @return The GlobalVacationReplacement with the provided id.
     */
    public GlobalVacationReplacement getGlobalVacationReplacement(long id);

    /**
     * Retrieve a coverage vacation replacement with the provided id.
     *
     * @param id The id of the coverage vacation replacement to retrieve.
     * @return The CoverageVacationReplacement with the provided id.
     */
    public CoverageVacationReplacement getCoverageVacationReplacement(long id);

    /**
     * Retrieve a global vacation replacement with the provided name.
     *
     * @param name The name of the global vacation replacement to retrieve.
     * @return The GlobalVacationReplacement with the provided name.
     */
    public GlobalVacationReplacement getGlobalVacationReplacement(String name);

    /**
     * Add the provided Person to the favourite Person list.
     *
     * @param favouritePerson The Person to add
     */
    public void addFavouritePerson(Person favouritePerson);

    /**
     * Add the provided Person's to the favourite Person list.
     *
     * @param favouritePersons The Person's to add
     */
    public void addFavouritePersons(Collection<Person> favouritePersons);

    /**
     * Add the provided Coverage to the favourite Coverage list.
     *
     * @param favouriteCoverage The Coverage to add
     */
    public void addFavouriteCoverage(Group favouriteCoverage);

    /**
     * Add the provided Coverages to the favourite Coverage list.
     *
     * @param favouriteCoverages The Coverages to add
     */
    public void addFavouriteCoverages(Collection<Group> favouriteCoverages);

    /**
     * Returns the <code>List</code> of <code>Person</code> objects representing a user's favourite People.
     *
     * @return list of favourite people
     */
    public List<Person> getFavouritePersons();

    /**
     * Returns the amount of Person objects representing a user's favorite People.
     *
     * @return the number of favorite people
     */
    public int getFavoritePersonCount();

    /**
     * Gets the favorite person with the given id
     *
     * @param favoritePersonId the id of the person to get
     * @return the favorite person with the given id
     */
    public Person getFavouritePerson(Long favoritePersonId);

    /**
     * Returns the <code>List</code> of <code>Coverage</code> objects representing a user's favourite Coverages.
     *
     * @return list of favourite coverages
     */
    public List<Group> getFavouriteCoverages();

    /**
     * Adds a custom attribute to the person.
     *
     * @param attribute The attribute to be added.
     */
    public void addCustomAttribute(Attribute attribute);

    /**
     * Set the given <code>Collection</code> of custom attributes on the person.
     *
     * @param customAttributes the set of custom attributes to be assigned
     */
    public void setCustomAttributes(Collection<Attribute> customAttributes);

    /**
     * Removes a custom attribute from the person.
     *
     * @param attribute The attribute to be removed.
     */
    public void removeCustomAttribute(Attribute attribute);

    /**
     * Get the entire set of custom attributes for the person.
     *
     * @return The attributes
     */
    public Collection<Attribute> getCustomAttributes();

    /**
     * Get the custom value for fieldId.
     * 
     * @param customFieldId The custom field id to retrieve
     * @return The value of the custom field, null if not set for the given custom field.
     */
    public String getCustomValueForFieldId(long customFieldId);

    /**
     * Get the custom value object for fieldId.
     * 
     * @param customFieldId The custom field id to retrieve
     * @return The value of the custom field
     */
    public CustomValue getCustomValueObjectForFieldId(long customFieldId);

    /**
     * Determines if this object contains a given custom field value.
     * 
     * @param customFieldId The id of the custom field to check for.
     * @return TRUE if the object contains the given custom field. FALSE otherwise.
     */
    public boolean containsCustomFieldValue(long customFieldId);

    /**
     * Add or replace value for its customFieldId.
     * 
     * @param customValue The custom value to add/replace
     */
    public void addCustomValue(CustomValue customValue);

    /**
     * Remove the value for the customFieldId.
     * 
     * @param customFieldId The id of the custom field that we should remove the value for
     */
    public void removeCustomValueForFieldId(long customFieldId);

    /**
     * Removes all custom values for this object.
     */
    public void clearAllCustomValues();

    /**
     * Get the custom values of this object keyed by custom field id.
     * 
     * @return The custom values by custom field id
     */
    public Map<Long, CustomValue> getCustomValueMap();

    /**
     * Method to add a coverage as a supervised coverage.
     * 
     * @param coverage The coverage to add.
     */
    public void addCoverageSupervised(Group coverage);

    /**
     * Remove a coverage as a supervised.
     * 
     * @param coverage The coverage to remove.
     */
    public void removeCoverageSupervised(Group coverage);

    /**
     * Whether or not this object is a supervisor to the given coverage.
     * 
     * @param coverage The coverage to check.
     * 
     * @return true if this object is a supervisor to the coverage, false otherwise.
     */
    public boolean hasCoverageSupervised(Group coverage);

    /**
     * Returns the <code>Set</code> of <code>Coverage</code> objects representing coverages that this person is a
     * supervisor of.
     * 
     * @return set of coverages supervised
     */
    public Set<Group> getCoveragesSupervised();

    /**
     * Sets the coverages supervised field for this object, overwriting the previous set of coverages supervised.
     * 
     * @param coverages The Set of coverages that this person should supervise.
     */
    public void setCoveragesSupervised(Set<Group> coverages);

    /**
     * Method to add a dynamic team as a supervised dynamic team.
     * 
     * @param dynamicTeam The DynamicTeam to add.
     */
    public void addDynamicTeamSupervised(DynamicTeam dynamicTeam);

    /**
     * Remove a dynamic team as a supervised.
     * 
     * @param dynamicTeam The DynamicTeam to remove.
     */
    public void removeDynamicTeamSupervised(DynamicTeam dynamicTeam);

    /**
     * Whether or not this object is a supervisor to the given dynamic team.
     * 
     * @param dynamicTeam The DynamicTeam to check.
     * 
     * @return true if this object is a supervisor to the dynamic team, false otherwise.
     */
    public boolean hasDynamicTeamSupervised(DynamicTeam dynamicTeam);

    /**
     * Returns the <code>Set</code> of <code>DynamicTeam</code> objects representing dynamic teams that this person
     * supervises.
     * 
     * @return set of dynamic teams supervised
     */
    public Set<DynamicTeam> getDynamicTeamsSupervised();

    /**
     * Sets the dynamic teams supervised field for this object, overwriting the previous set of dynamic teams
     * supervised.
     * 
     * @param dynamicTeams The Set of dynamic teams that this person should supervise.
     */
    public void setDynamicTeamsSupervised(Set<DynamicTeam> dynamicTeams);

    /**
     * Method to add a team template to the list of team templates that this person owns.
     * 
     * @param teamTemplate The <code>TeamTemplate</code> to add.
     */
    public void addOwnedTeamTemplate(TeamTemplate teamTemplate);

    /**
     * Removes a team template from the list of team templates that this person owns.
     * 
     * @param teamTemplate The <code>TeamTemplate</code> to remove.
     */
    public void removeOwnedTeamTemplate(TeamTemplate teamTemplate);

    /**
     * Returns whether or not the current person object has the given TeamTemplate in its set of owned TeamTemplates.
     * 
     * @param teamTemplate The TeamTemplate to check for.
     * 
     * @return TRUE if the current Person object is an owner of the given TeamTemplate, FALSE otherwise.
     */
    public boolean hasOwnedTeamTemplate(TeamTemplate teamTemplate);

    /**
     * Returns the <code>Set</code> of <code>TeamTemplate</code> objects representing team templates that this person is
     * an owner of.
     * 
     * @return set of team templates
     */
    public Set<TeamTemplate> getOwnedTeamTemplates();

    /**
     * Sets the Set of TeamTemplates that this person owns.
     * 
     * @param teamTemplates The Set of TeamTemplates that this person owns.
     */
    public void setOwnedTeamTemplates(Set<TeamTemplate> teamTemplates);

    /**
     * Gets the Set of People that this person supervises.
     * 
     * @return The people that this person supervises.
     */
    public Set<Person> getPersonsSupervised();

    /**
     * Sets the Set of People that this person supervises.
     * 
     * @param personsSupervised The people that this person supervises.
     */
    public void setPersonsSupervised(Set<Person> personsSupervised);
    
    /**
     * Adds a Person to the Set of People that this person supervises.
     * 
     * @param person The person to add to the supervised set.
     */
    public void addPersonsSupervised(Person person);
    
    /**
     * Removes the specified person from the Set of supervised people.
     * 
     * @param personToRemove The Person to remove from the supervised set.
     */
    public void removeSupervisedPerson(Person personToRemove);

    /**
     * Returns a <code>Set</code> of <code>Person</code> objects that this person is supervised by.
     * 
     * @return Set of supervisors
     */
    public Set<Person> getSupervisors();

    /**
     * Sets the <code>Set</code> of <code>Person</code> objects that this person is supervised by.
     * 
     * @param supervisors The person to add as supervisors
     */
    public void setSupervisors(Set<Person> supervisors);

    /**
     * Add the provided Person object to the set of supervisors of this Person object.
     * 
     * @param supervisor The person to add as a supervisor.
     */
    public void addSupervisor(Person supervisor);

    /**
     * Add the provided collection of Person objects to the set of supervisors of this Person object.
     * 
     * @param supervisors The persons to add as supervisors.
     */
    public void addSupervisors(Collection<Person> supervisors);

    /**
     * Remove the provided Person object from the set of supervisors of this Person object.
     * 
     * @param supervisor The person to remove as a supervisor.
     */
    public void removeSupervisor(Person supervisor);

    /**
     * Remove the provided collection of Person objects from the set of supervisors of this Person object.
     * 
     * @param supervisors The persons to remove as supervisors.
     */
    public void removeSupervisors(Collection<Person> supervisors);

    /**
     * Returns true if the given user is a supervisor of this Person object.
     * 
     * @param supervisor The person to check for.
     * 
     * @return true if the given user is a supervisor.
     */
    public boolean hasSupervisor(Person supervisor);

    /**
     * Returns true if given person is being supervised by this person.
     * 
     * @param person The person to check for.
     * 
     * @return true if the given person is being supervised by this person.
     */
    public boolean isSupervisor(Person person);

    /**
     * Returns true if the user only has VIEW-ONLY access
     * 
     * @return TRUE if only has view access
     */
    public boolean isNoAccessUser();

    /**
     * @param supervisors
     */
    public void setSupervisorList(Collection<Person> supervisors);

    /**
     * @return WebCredential the Web Credential for the Person
     */
    public WebCredential getWebCredential();

    /**
     * @param credential the Web Credential for the Person
     */
    public void setWebCredential(WebCredential credential);

    /**
     * @return PhoneCredential the Phone Credential for the Person
     */
    public PhoneCredential getPhoneCredential();

    /**
     * A convenience method to ensure that both the Web & Phone Credentials are NOT null
     * Creates empty Credentials if necessary.
     */
    public void ensureCredentials();

    /**
     * This method validates the LDAP with the given identifier and password
     * 
     * @param ldapUserIdentifier to check ldap with this ldaplogin against.
     * @param ldapPassword to check ldap with this password against.
     * @return true or false
     */
    public boolean validateLDAP(final String ldapUserIdentifier, final String ldapPassword);

    /**
     * Removes the associations for this Person object.
     * 
     */
    public void removeAssociations();

    /**
     * Update administrative groups
     * 
     * @param administrativeGroups
     * @return true if modified
     */
    public boolean updateAdministrativeGroups( final Collection<AdministrativeGroup> administrativeGroups );

    /**
     * Creates new phone credential if phone login or phone password or both are null.
     */
    public void initializePhoneCredential();

    /**
     * Creates new web credential if web login or web password or both are null.
     */
    public void initializeWebCredential();

    /**
     * Returns true, if the person has vacation or coverage replacements for the given date.
     * 
     * @param date date check
     * 
     * @return true if has replacements.
     */
    public boolean hasVacationReplacements(final Date date);

    /**
     * Returns true, if the person has vacation or coverage replacements between the given date ranges.
     * 
     * @param range date range to check
     * 
     * @return true if has replacements.
     */
    public boolean hasVacationReplacements(final DateRange range);

    /**
     * Get the set of vacation or coverage replacements between the given date range.
     * 
     * @param range The date range to check
     * @return set of replacements
     */
    public Set<VacationReplacement> getVacationReplacements(final DateRange range);

    /**
     * Get a list of all Person-Person vacation replacements where the current person is set as a replacement user.
     * 
     * @return set of person-person vacation replacements
     */
    public Set<VacationReplacement> getTargetVacationReplacements();

    /**
     * Returns the FastAccessScenarios of this person.
     *
     * @return set of FastAccessScenarios
     */
    public Set<FastAccessScenario> getFastAccessScenarios();

    /**
     * Set a collection of FastAccessScenarios in one shot if modified
     *
     * @param fastAccessScenarios fastAccessScenarios to set
     */
    public void setFastAccessScenarios(Set<FastAccessScenario> fastAccessScenarios);

    /**
     * Set a collection of FastAccessScenarios in one shot where all members of the collection
     * are assumed to have been modified. (Modified field set to true for these members)
     *
     * @param fastAccessScenarios fastAccessScenarios to set
     */
    public void setModifiedFastAccessScenarios(Set<FastAccessScenario> fastAccessScenarios);

    /**
     * Adds a FastAccessScenario.
     *
     * @param fastAccessScenario fastAccessScenario to add
     */
    public void addFastAccessScenario(FastAccessScenario fastAccessScenario);

    /**
     * add a FastAccessScenario.
     *
     * @param position position id
     * @param scenario scenario to add
     */
    public void addFastAccessScenario(int position, Scenario scenario);

    /**
     * Checks whether a FastAccessScenario exists with the given position.
     *
     * @param position position id
     * @return boolean true if exists; otherwise false
     */
    public boolean hasFastAccessScenario(int position);

    /**
     * Checks whether the given FastAccessScenario exists.
     *
     * @param fas the FastAccessScenario to check
     * @return true if exists; otherwise false
     */
    public boolean hasFastAccessScenario(FastAccessScenario fas);

    /**
     * Checks whether a FastAccessScenario exists with the given position and scenario.
     *
     * @param position position id
     * @param s the scenario to check
     * @return true if exists; otherwise false
     */
    public boolean hasFastAccessScenario(int position, Scenario s);

    /**
     * Removes the given FastAccessScenario.
     *
     * @param fas the FastAccessScenario to remove
     */
    public void removeFastAccessScenario(FastAccessScenario fas);

    /**
     * Gets all TeamTemplates in which the current person object is part of the team.
     *
     * @return set of team templates
     */
    public Set<TeamTemplate> getTeamTemplateMemberships();

    /**
     * @param teamTemplates
     */
    public void setTeamTemplateMemberships(Set<TeamTemplate> teamTemplates);

    /**
     * Removes the given person from the favorites list if it exists.
     *
     * @param person the person to remove
     */
    public void removeFavouritePerson( Person person );

    /**
     * Removes the given coverage from the favorites list if it exists.
     *
     * @param coverage the coverage to remove
     */
    public void removeFavouriteCoverage(Group coverage);

    /**
     * @return TRUE if web credential has been changed
     */
    public boolean isWebCredentialModified();

    /**
     * @return TRUE if phone credential has been changed
     */
    public boolean isPhoneCredentialModified();

    /**
     * Clears the modified flags on the credentials.
     */
    public void clearCredentialsModified();

    /**
     * Update administrative groups
     *
     * @param administrativeGroups
     * @param addOnly
     * @param removeOnly
     * @return true if modified
     */

    public boolean updateAdministrativeGroups(Collection<AdministrativeGroup> administrativeGroups, boolean addOnly, boolean removeOnly);

    /**
     * @return the replacement person
     */
    public Person getReplacement();

    /**
     * @param person
     */
    public void setReplacement(Person person);

    /**
     * Get last login  (use only by update Last Login method)
     *
     * @return last login date time
     */
    public Date getLastLogin();

    /**
     * Sets last login time stamp(use only by update Last Login method)
     * 
     * @param lastLogin login date time
     */
    public void setLastLogin(Date lastLogin);

    /**
     * Updates last login to new generated system date
     * This method sets the value for transient last login time
     */
    public void updateLastLogin();

    /**
     * Get lockOut time (use only by update Lock Out method)
     *
     * @return lockOutTime as Date
     */
    public Date getLockOutTime();

    /**
     * Sets LockOut time stamp(use only by update Unlock Account Time Stamp method)
     * 
     * @param lockOutTime
     */
    public void setLockOutTime( Date lockOutTime );

    /**
     * Updates lockOut time to new generated system time
     * This method sets the value for transient lockout time
     */
    public void updateLockOutTime();

    /**
     * Get lockOut counter  (use only by update Lock Out Counter method)
     *
     * @return lockOut Counter
     */
    public int getLockOutCounter();

    /**
     * Sets LockOut Counter(use only by update SetLockOutCounter method)
     * 
     * @param lockOutCounter
     */
    public void setLockOutCounter( int lockOutCounter );

    /**
     * Check whether account is locked or not
     *
     * @return lockOut status
     */
    public boolean isLockedOut();

    /**
     * UnLock a locked account
     */
     public void resetLockedOut();
}
