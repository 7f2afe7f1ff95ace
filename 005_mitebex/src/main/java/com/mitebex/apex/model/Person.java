package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.AdministrativeGroupPermission;
import com.mitebex.apex.access.Permission;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.OrgLDAP;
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
 * Person represents a person who may be alerted.
 */
public interface Person extends GroupableRecipient, Validatable, AuditableModelObject {

	/**
	 * The overloads narrow this set by device type, and then also by maintenance state.
	 */
	Set<Device> getOwnedDevices();

	Set<Device> getOwnedDevices(DeviceType deviceType);

	Set<Device> getOwnedDevices(DeviceType deviceType, boolean isInMaintenance);

	Collection<DeviceType> getOwnedDeviceTypes();
	
	/**
	 * Adding and removing owned devices changes what the owned-device getters, the id and name
	 * lists, and the ordered list report.
	 */
	void addOwnedDevice(Device device);

	void removeOwnedDevice(Device ownedDevice);

	Collection<OrgDeviceName> getOwnedOrgDeviceNames();

	boolean hasOwnedDevice(Device device);
	
	/**
	 * Matches on an org device name id rather than on a device instance. Use it when only the
	 * configured device name is known.
	 */
	boolean hasOwnedDevice(int orgDeviceNameId);

	/**
	 * Site and organization state are separate queries. A caller that needs several organization
	 * states checked must call each method.
	 */
	boolean isInActiveSite();
	
	/**
	 * Each of these organization checks tests a single state of the person's organization.
	 */
	boolean isInActiveOrganization();

	boolean isInAssignedOrganization();

	boolean isInMaintenanceOrganization();

	boolean isInTestOrganization();

	boolean isInTerminatedOrganization();

	/**
	 * Looks up a single owned device by its name, unlike the id-based lookups.
	 */
	Device getOwnedDevice(String deviceName);

	List<Long> getOwnedDeviceIds();

	List<String> getOwnedDeviceNames();

	/**
	 * The order of this list is the one that moveDeviceUp, moveDeviceDown, moveDeviceFirst and
	 * moveDeviceLast change.
	 */
	List<Device> getOrderedOwnedDevices();

	int getNextDeviceSequenceNumber();

	/**
	 * Returns the credential type enum for this person's web credential
	 * depending on what they have entered for a login and password. If they
	 * have no values stored then NONE will be returned.
	 *
	 * @return CredentialType enum and the corresponding basic authorization
	 *         string required by the web interface.
	 */
	CredentialType getWebCredentialType();

	/**
	 * Works out if the credentials for a user have expired. This takes into
	 * account the last time they have changed their password and the password
	 * expiry days.
	 *
	 * @return True if their password has expired or false if it is still
	 *         valid.
	 */
	boolean hasCredentialExpired();

	/**
	 * Returns the number of days until the credentials for this user expire.
	 *
	 * @return The number of days until the credentials will expire
	 */
	long getDaysUntilCredentialExpires();

	/**
	 * Returns the number of days until the credentials for this user expire.
	 *
	 * @return The number of days until the credentials will expire
	 */
	long daysUntilCredentialExpires();

	/**
	 * returns a set of objects representing previous user credentials
	 *
	 * @return a Set of objects containing previous user passwords
	 */
	Set<HistoricalCredential> getHistoricalCredentials();

	/**
	 * Sets the web credential type.
	 *
	 * @param type set the web credential type
	 */
	void setWebCredentialType(CredentialType type);

	/**
	 * A flag to indicate if the user has been authenticated on login.
	 *
	 * @return  True if they are authenticated. False otherwise
	 *
	 */
	boolean isAuthenticated();

	/**
	 * Sets the value of the authenticated flag.
	 *
	 * @param authenticated the new authenticated value.
	 */
	void setAuthenticated(boolean authenticated);

	/**
	 * Checks if the user has a particular permission. This should prompt the
	 * person if they have not been authenticated.
	 *
	 * @param permission the permission or role to check.
	 * @return           The result of the permission check.
	 */
	boolean hasPermission(String permission);


	/**
	 * Checks if the user has a particular role. This should prompt the person
	 * if they have not been authenticated.
	 *
	 * @param role the role to check.
	 * @return     true if the user has the role. false otherwise.
	 */
	boolean hasRole(String role);

	/**
	 * returns the current logged in site. logging into a site
	 * should be done with setCurrentSite method.
	 *
	 * @return site.
	 */
	Site getCurrentSite();

	/**
	 * returns current site ID.
	 *
	 * @return site id.  returns -1 if no site - meaning no site is selected
	 *
	 */
	long getCurrentSiteId();

	/**
	 * returns current country ID.
	 *
	 * @return country id.  returns -1 if no site - meaning no site is selected
	 *
	 */
	long getCurrentCountryId();

	/**
	 * sets a site for this person.
	 */
	void setCurrentSite(Site site);


//GETTERS AND SETTERS
	String getFirstName();

	void setFirstName(String firstName);

	String getLastName();

	String getFullName();

	String getShortDisplayName();

	void setLastName(String lastName);

	/**
	 * Returns the preferred language for this person. This is used to set the
	 * locale for this user..
	 *
	 * @return the Org language.
	 */
	OrgLanguage getPreferredLanguage();

	/**
	 * Gets the preferred language ID for this users. This can be used later to
	 * setup the locale for this user after the user has been loaded in session.
	 *
	 * @return The Id of the language as a long or -1 if there is no language
	 */
	long getPreferredLanguageId();

	/**
	 * Returns a boolean stating whether the user has a preferred language set.
	 *
	 * @return boolean to indicate if the user has a preferred language.
	 */
	boolean hasPreferredLanguage();

	/**
	 * Sets the persons preferred language.
	 *
	 * @param language to set
	 */
	void setPreferredLanguage(OrgLanguage language);

	/**
	 * Returns the preferred timezone for the Person.
	 *
	 * @return the timezone
	 */
	OrgTimeZone getPreferredTimezone();

	/**
	 * Returns the alternate timezone for the Person.
	 *
	 * @return the timezone
	 */
	OrgTimeZone getAlternateTimezone();

	/**
	 * Returns the Id of the preferred timezone if it is set.
	 *
	 * @return the Id of the preferred timezone
	 */
	long getPreferredTimezoneId();

	/**
	 * Returns if there is a preferred timezone set.
	 *
	 * @return the preferred timezone
	 */
	boolean hasPreferredTimezone();

	/**
	 * Sets the preferred timezone.
	 *
	 * @param timeZone the timezone to set
	 */
	void setPreferredTimezone(OrgTimeZone timeZone);

	/**
	 * Set the preferred timezone of the user and indicate that they have
	 * manually selected it. The date that this has been changed will be stored
	 * so an auto detect of timezones can work out when this change occured and
	 * hopefully ignore it.
	 *
	 * @param timeZone the timezone to set.
	 */
	void changePreferredTimeZone(OrgTimeZone timeZone);

    /**
	 * Gets the recorded name for this person.
     */
	String getRecordedName();

	/**
	 * Sets the recorded name for this person.
     */
	void setRecordedName(String recordedName);
	
	/**
	 * Gets the web login for this person.
     */
	String getWebLogin();

	/**
	 * Sets the web login for this person.
	 *
     */
	void setWebLogin(String webLogin);
	
	/**
	 * Gets the lower case web login for this person. This is used as a SQL index for 
	 * fast login lookups. The property is used for login lookups with the database.
	 * setWebLogin(String) sets and needs to sync this property.
     */
	String getLowerWebLogin();
	
	/**
	 * Sets the lower case web login for this person. This is used as a SQL index for 
	 * fast login lookups. The property is used for login lookups with the database.
	 * Field should be kept in sync with the login property.
	 *
     */
	void setLowerWebLogin(String webLogin);
	
	/**
	 * Gets the encrypted web password for this person.
	 */
	String getWebPassword();
	
	/**
	 * Sets the web password for this person and encrypts it.
	 */
	void setWebPassword(String webPassword);
	
	/**
	 * Sets the web password for this person and encrypts it if needed.
	 */
	void setWebPassword(String webPassword, boolean isClear);
	
	/**
	 * Gets the web password last change for this person.
     */
	Date getWebPasswordChange();

    /**
	 * Sets this person's LDAP domain.
     */
	void setLDAPDomain(OrgLDAP ldap);

    /**
	 * Return this person's LDAP domain.
     */
	OrgLDAP getLDAP();

    /**
	 * Sets the web password last change for this person.
     */
	void setWebPasswordChange(Date webPasswordChange);
	
	/**
	 * Gets the phone login for this person.
     */
	String getPhoneLogin();
	
	/**
	 * Sets the phone login for this person.
     */
	void setPhoneLogin(String phoneLogin);

	/**
	 * Gets the encrypted phone password for this person.
	 */
	String getPhonePassword();
	
	/**
	 * Sets the phone password for this person and encrypts it.
	 */
	void setPhonePassword(String webPassword);
	
	/**
	 * Sets the phone password for this person and encrypts it if needed.
	 */
	void setPhonePassword(String webPassword, boolean isClear);

	/**
	 * Returns active or inactive status of Person.
     */
	Status getStatus();

	/**
	 * Sets the status for Person.
     */
	void setStatus(Status status);

	/**
	 * Returns access on Person
     */
	boolean getHasMobileAccess();

	/**
	 * Sets access value
     */
	void setHasMobileAccess(boolean hasAccess);

	/**
	 * Returns gets the administrative groups that the Person belongs to.
	 *
	 * @return Set<AdministrativeGroup>
	 */
	Set<AdministrativeGroup> getAdministrativeGroups();

	/**
	 * Returns AdministrativeGroups that the Person belongs to and has
	 * administrator rights.
	 *
	 * @return Collection<AdministrativeGroup>
	 */
	Collection<AdministrativeGroup> getAdminAdministrativeGroups();

	/**
	 * Returns AdministrativeGroups that the Person can view and has admin
	 * rights.
	 *
	 * @return Set<AdministrativeGroup>
	 */
	Set<AdministrativeGroup> getViewableAdministrativeGroups();

	/**
	 * Gets the groups the users has administrative rights on
	 *
	 * @return Iterator<AdministrativeGroup> over the administrative groups
	 */
	Iterator<AdministrativeGroup> getAdministrativeGroupsIterator();

	/**
	 *
	 * @return Collection<AdministrativeGroups> that user is able to manage subscriptions for.
	 */
	Collection<AdministrativeGroup> getManagedSubscriptionAdminGroups();

	/**
	 * Sets the groups the user has administrative rights on.
	 *
	 * @param administrativeGroups the new senior groups
	 */
	void setAdministrativeGroups(Set<AdministrativeGroup> administrativeGroups);

    /**
	 * Adds the specified administrative group to this user.
     */
	void addAdministrativeGroup(AdministrativeGroup administrativeGroup);

    /**
     * add all of the collection of Administrative Groups to this user.
     *
     * @param administrativeGroups the collection of administrative groups to add
     */
	void addAllAdministrativeGroups(Collection<AdministrativeGroup> administrativeGroups);

    /**
	 * Removes the specified administrative group to this user.
     */
	void removeAdministrativeGroup(AdministrativeGroup administrativeGroup);

	/**
	 * Id form of removeAdministrativeGroup, for callers that hold only the group id.
	 */
	void removeAdministrativeGroup(long administrativeGroupId);

    boolean hasAdministrativeGroup(AdministrativeGroup adminGroup);

	/**
	 * Moves a person's device up by one space.
	 * params: deviceId The id of the device which is to be moved.
	 */
	void moveDeviceUp(long deviceId);

	/**
	 * Moves a person's device down by one space.
	 * params: deviceId The id of the device which is to be moved.
	 */
	void moveDeviceDown(long deviceId);

	/**
	 * Moves a person's device to the front of the list.
	 * params: deviceId The id of the device which is to be moved.
	 */
	void moveDeviceFirst(long deviceId);

	/**
	 * Moves a person's device to the end of the list.
	 * params: deviceId The id of the device which is to be moved.
	 */
	void moveDeviceLast(long deviceId);

	/**
	 * Returns whether or not the person is active. Active is defined as the
	 * person status and the person being part of a group
	 */
	@Override
	boolean isActive();

	/**
	 * Returns if the person was create when a person is new, they need to be
	 * sync'd with the database first.
	 */
	@Override
	boolean isNew();

	/**
	 * Gets all the permissions that have been added to this person. This
	 * includes permission assigned to the user based on their administrative
	 * groups grid and any coverage that is part of a dynamic team to which the
	 * user direct belongs.
	 *
	 * @return all the permissions that are legimately assigned to this user.
	 */
	List<Permission> getPermissions();

	/**
	 * Gets all the permissions that have been added to this person that match
	 * the data right that is passed in. This ensures that only the permissions
	 * that are valid for the context are returned.
	 *
	 * @param dataRightIds the data rights to restrict permissions based on
	 *
	 * @return all permissions that have a data right of one of the dataRights
	 *         passed in
	 */
	Set<Permission> getAuthorizedPermissions(Collection<Integer> dataRightIds);

    /**
     * Checks one permission on one given group. The variants below take another person as the
     * recipient and ask about a single action each: use, view, edit or delete.
     */
    boolean hasAdminGroupPermission(AdministrativeGroup adminGroup,
										AdministrativeGroupPermission permission);

    boolean hasUseAdminGroupPermission(Person recipient);

	boolean hasViewAdminGroupPermission(Person recipient);

    boolean hasEditAdminGroupPermission(Person recipient);

    boolean hasDeleteAdminGroupPermission(Person recipient);

    /**
     * Takes a group rather than a recipient, matching the groups returned by
     * getManagedSubscriptionAdminGroups.
     */
    boolean hasManageSubscriptionsAdminGroupPermission(AdministrativeGroup group);
  
  /**
   * Gets a list of persons which are the "actual recipients" of an alarm/event. The actual recipients
   * are based off of all of the vacation replacements and coverage vacation replacements that have the
   * specified person as their source, and that are valid on the date specified.
   * @param date 
   * 			the date which specifies if vacation replacements are valid or not.
   * @param prevRecipients 
   * 		the set, usually empty, which accumulates the list of final recipients.  If a coverage vacation 
   * 		replacement points at other coverage vacation replacements, then this set will be used to check 
   * 		for uniqueness among the list of recipients being accumulated.
   * @return a set, possibly empty of the recipients to to an alarm which is addressed to this person.
   */
  Set<Person> getActualRecipients(Date date, Set<Person> prevRecipients);
  
  /**
   * Gets a set of VacationReplacement objects that are *source* vacationReplacements for the this person.
   * 
   * @return Set<VacationReplacement>
   */
  Set<VacationReplacement> getVacationReplacements();   
  
  /**
   * Get a list of GlobalVacationReplacement for this Person.  Since a Person can only be the source of 
   * vacation replacements, and since there is only one type of GlobalVacationReplacement, which is to 
   * electronic coverage other than but other than time based coverage, this list will not contain any 
   * with a type of ReplacementType.TIMEBASED.
   * 
   * @return the set of GlobalVacationReplacements, the source of which is this Person and the type is not 
   *          ReplacementType.TIMEBASED
   */
  Set<GlobalVacationReplacement> getGlobalVacationReplacements();
  
  /**
   * Gets a list of CoverageVacationReplacement for this Person.  
   * 
   * @return a list of this Person's CoverageVacationReplacements
   */  
  Set<CoverageVacationReplacement> getCoverageVacationReplacements();
  
  /**
   * Remove the vacation replacement from this object.
   * 
   * @param vr the vacation replacement to remove.
   */
  boolean removeVacationReplacement(VacationReplacement vr);
  
  /**
   * Remove the target vacationreplacement from this object.
   * 
   * @param vr the vacation replacement to remove.
   */
  boolean removeTargetVacationReplacement(VacationReplacement vr);
  
  boolean isMergedAccount();
  
	/**
	 * Looks through non-deleted permissions on this person and returns true if
	 * they are a company administrator.
	 *
	 * @return true if the user has the Company Administrator permission. false
	 *         if not.
	 */
	boolean isCompanyAdmin();

	/**
	 * Looks through permissions on this person and returns true if they are a
	 * super administrator.
	 *
	 * @return true if the user has the Super Administrator permission. False
	 *         if not.
	 */
	boolean isSuperAdmin();

	/**
	 * Checks to see if this user has access to the support module in Apex.
	 *
	 * @return true if the user has access, false otherwise.
	 */
	boolean isSupportUser();

	/**
	 * Checks to see if this user has any developer permission.
	 *
	 * @return true if the user has any developer permission, false otherwise.
	 */
	boolean isDeveloper();

	/**
	 * Gets whether person is regular user
	 */
	boolean isUser();

	/**
  	 * Adds a vacation replacement from this source
  	 * 
  	 * @param vacationReplacement 
   *            The vacation replacement to be added as a source
  	 **/
  	void addVacationReplacement(VacationReplacement vacationReplacement);

	/**
	 * Get a global vacation replacement by its id.
	 *
	 * @param id The vacation replacement id to find.
	 * @return the vacation replacement or null if it could not be found.
	 */
	GlobalVacationReplacement getGlobalVacationReplacement(long id);

	/**
	 * Get a coverage vacation replacement by its id.
	 *
	 * @param id The vacation replacement id to find.
	 * @return the vacation replacement or null if it could not be found.
	 */
	CoverageVacationReplacement getCoverageVacationReplacement(long id);

	/**
	 * Get a global vacation replacement by its name.
	 *
	 * @param name The vacation replacement name to find.
	 * @return the vacation replacement or null if it could not be found.
	 */
	GlobalVacationReplacement getGlobalVacationReplacement(String name);

  /**
   * Add a Person to the list of this person's favourite Persons.
   * @param favouritePerson Person to be added to favourite Person list
   */
  void addFavouritePerson(Person favouritePerson);
  
  /**
   * Add a collection of Persons to the list of this person's favorite Persons.
   * @param favouritePersons Persons to be added
   */
  void addFavouritePersons(Collection<Person> favouritePersons);
  
  /**
   * Specify that this (operator) person is interested in a particular coverage group.
   *
   * @param group the coverage group the operator person is interested in
   */
  void addFavouriteCoverage(Group group);
  
  /**
   * Specify that this (operator) person is interested in a collection of coverage groups.
   *
   * @param coveragesFavorites the coverage groups the operator person is interested in
   */
  void addFavouriteCoverages(Collection<Group> coveragesFavorites);
  
  /**
   * Gets the list of Persons that are this person's favourite Persons.
   * @return List of Persons that are this person's favourite Persons
   */
  List<Person> getFavouritePersons();

  /**
   * Spelled "Favorite", unlike the other favourite-person methods, so a search on one spelling
   * misses the other.
   */
  int getFavoritePersonCount();
  /**
   * Gets a person given its id.
   * <p/>
   * It is assumed that there is only one instance of a person in the list of favourite persons based on id.
   *
   * @param id
   *          the person id to find
   * @return Person object from list of favourite person with corresponding id, or null if person not found
   */
  Person getFavouritePerson(Long id);

	/**
	 * Get the coverages that this operator is interested in.
	 *
	 * @return the coverage groups
	 */
  List<Group> getFavouriteCoverages();

	/**
	 * Adds an extra attribute to this person.
	 *
	 * @param attribute
	 *            the new extra attribute
	 */
	void addCustomAttribute(Attribute attribute);

	/**
	 * Sets the custom attributes.
	 *
	 * @param attributes
	 *            the new custom attributes
	 */
	void setCustomAttributes(Collection<Attribute> attributes);

	/**
	 * Removes an extra attribute from this person.
	 *
	 * @param attribute
	 *            the attribute to remove
	 */
	void removeCustomAttribute(Attribute attribute);

	/**
	 * Gets the extra attributes.
	 *
	 * @return An unmodifiable list containing the extra attributes.
	 */
	Collection<Attribute> getCustomAttributes();

	/**
	 * Gets the <code>String</code> value according to the given fieldId.
	 *
	 * @param fieldId
	 *            the <code>fieldId</code> associated to the field.
	 * @return the <code>String</code> value of the field choosed according to
	 *         the given <code>fieldId</code>.
	 */
	String getCustomValueForFieldId(long fieldId);

	/**
	 * Gets the <code>CustomValue</code> according to the given fieldId.
	 *
	 * @param fieldId
	 *            the <code>fieldId</code> associated to the field.
	 * @return the the <code>CustomValue</code> choosed according to the given
	 *         <code>fieldId</code>.
	 */
	CustomValue getCustomValueObjectForFieldId(long fieldId);

	/**
	 * Checks if person has a set of fields value which contains at least one
	 * field associated with a value of the correct type.
	 *
	 * @param fieldId
	 *            the unique identifier of the field to search
	 *
	 * @return true if a value exists for the field
	 */
	boolean containsCustomFieldValue(long fieldId);

	/**
	 * Adds the custom value associated to a field to this person. If the
	 * <code>CustomValue</code> value is null, the value will be removed from
	 * the person.
	 *
	 * @param value
	 *            the <code>CustomValue</code> value associated to a field.
	 */
	void addCustomValue(CustomValue value);

	/**
	 * Remove the custom value from this person associated to the given field.
	 *
	 * @param fieldId
	 *            the identifier of the field associated to this value.
	 */
	void removeCustomValueForFieldId(long fieldId);

	/**
	 * Clear all custom values associated to this person.
	 */
	void clearAllCustomValues();

	/**
	 * Get the custom value map associated to this person.
	 *
	 * @return the person's <code>Map</code> containing all custom value of this
	 *         person.
	 */
	Map<Long, CustomValue> getCustomValueMap();

	/**
	 * Add a coverage to the list contained by this Person.
	 *
	 * @param coverage the coverage group to have this Person supervise
	 */
	void addCoverageSupervised(Group coverage);

	/**
	 * Counterpart of addCoverageSupervised.
	 */
	void removeCoverageSupervised(Group group);

	/**
	 * Determine if a coverage is associated to this Operator.
	 * @param coverage the coverage supervised
	 * @return true if the Operator contains the coverage
	 */
	boolean hasCoverageSupervised(Group coverage);

	/**
	 * Get the list of coverages that this Operator is supervising.
	 * @return the set covered
	 */
	Set<Group> getCoveragesSupervised();

	/**
	 * Set the set of coverage Groups supervised by this Operator.
	 * @param c set the new value
	 */
	void setCoveragesSupervised(Set<Group> c);

	/**
	 * Dynamic team supervision follows the same add, remove, has, get and set pattern as the
	 * supervised coverage groups.
	 */
	void addDynamicTeamSupervised(DynamicTeam team);

	void removeDynamicTeamSupervised(DynamicTeam team);

	boolean hasDynamicTeamSupervised(DynamicTeam team);

	Set<DynamicTeam> getDynamicTeamsSupervised();

	void setDynamicTeamsSupervised(Set<DynamicTeam> dynamicTeams);

	/**
	 * Team templates this person owns. They are kept apart from getTeamTemplateMemberships, which
	 * lists the templates the person belongs to.
	 */
	void addOwnedTeamTemplate(TeamTemplate teamTemplate);

	void removeOwnedTeamTemplate(TeamTemplate teamTemplate);

	boolean hasOwnedTeamTemplate(TeamTemplate teamTemplate);
	
	Set<TeamTemplate> getOwnedTeamTemplates();
	
	void setOwnedTeamTemplates(Set<TeamTemplate> ownedTeamTemplates);
	
	/**
	 * Persons this person supervises. The other direction of the relation is read through
	 * getSupervisors.
	 */
	Set<Person> getPersonsSupervised();
	
	void setPersonsSupervised(Set<Person> personsSuper);
	
	/**
	 * Takes a single person despite the plural name.
	 */
	void addPersonsSupervised(Person supervised);
	
	void removeSupervisedPerson(Person person);

	/**
	 * Returns the list of persons supervising this person.
	 * @return the list of persons supervising this person
	 */
	Set<Person> getSupervisors();

	/**
	 * Replaces the supervisors with a Set. setSupervisorList does the same from any Collection.
	 */
	void setSupervisors(Set<Person> supervisors);

	void addSupervisor(Person person);

	void addSupervisors(Collection<Person> persons);

	void removeSupervisor(Person person);
	
	/**
	 * Remove a collection of supervisors from the list of this Person's supervisors.
	 * @param supervisorsToRemove a collection of (Person) supervisors to be removed 
	 *                            from the list of supervising people
	 */
	void removeSupervisors(Collection<Person> supervisorsToRemove);
	
	/**
	 * Specify whether or not the person in question supervises this person.
	 *
	 * @param supervisor the operator to query
	 */
	boolean hasSupervisor(Person supervisor);

	/**
	 * Determine if the Person passed in as a parameter is looked after by this Operator.
	 * @param supervisee possibly the person who is being supervised by this Operator
	 * @return true if the person passed in is looked after by this Operator
	 */
	boolean isSupervisor(Person supervisee);

	/**
	 * Returns a flag indicating whether the person has no access to the Person type record
	 * This means that the person has no permissions and has not belonged to any administrative group
	 * @return flag indicating no access
	 */
	boolean isNoAccessUser();

	/**
	 * Collection-taking form of setSupervisors.
	 */
	void setSupervisorList(Collection<Person> list);

	/**
	 * The web credential has both a getter and a setter. The phone credential has only a getter
	 * here and is created through initializePhoneCredential.
	 */
	WebCredential getWebCredential();

	void setWebCredential(WebCredential credential);

	PhoneCredential getPhoneCredential();

	/**
	 * Works alongside initializePhoneCredential and initializeWebCredential.
	 */
	void ensureCredentials();

    boolean validateLDAP(String username, String password);
	
	void removeAssociations();
	
	/**
	 * One-argument form. The overload that takes partialUpdate and allowDelete is the one that
	 * restricts which groups may be removed.
	 */
	boolean updateAdministrativeGroups(Collection<AdministrativeGroup> newAdministrativeGroups);

	void initializePhoneCredential();

	void initializeWebCredential();

	/**
   * Determine if the vacation replacement is valid for the specified date.
   * 
   * @param currentDate the date to check against the replacement date range
   * 
   * @return true if the replacement date is between the start and end date of the date range
   */  
  boolean hasVacationReplacements(Date currentDate);

	/**
	 * DateRange forms of the date check above, for checking a span rather than a single day.
	 */
	boolean hasVacationReplacements(DateRange dateRange);

	Set<VacationReplacement> getVacationReplacements(DateRange dateRange);

/**
 * Gets a set of VacationReplacement objects that are *target* vacationReplacements for this person.
 *
 * @return Set<VacationReplacement>
 */
Set<VacationReplacement> getTargetVacationReplacements();

  /**
   * Fast access scenarios are addressed both as objects and by an int position.
   */
  Set<FastAccessScenario> getFastAccessScenarios();

	void setFastAccessScenarios(Set<FastAccessScenario> fastAccessScenarios);

	void setModifiedFastAccessScenarios(Set<FastAccessScenario> modifiedFastAccessScenarios);

	void addFastAccessScenario(FastAccessScenario fastAccessScenario);

	/**
	 * Builds the entry from a position and a scenario. hasFastAccessScenario(int) asks only
	 * whether a position is taken, whatever scenario fills it.
	 */
	void addFastAccessScenario(int position, Scenario scenario);
	
	boolean hasFastAccessScenario(int position);

	boolean hasFastAccessScenario(FastAccessScenario fastAccessScenario);

	boolean hasFastAccessScenario(int position, Scenario scenario);

	void removeFastAccessScenario(FastAccessScenario fastAccessScenario);

	/**
	 * Gets all the team templates this person is a member of.
	 *
	 * @return the set of team templates
	 */
	public Set<TeamTemplate> getTeamTemplateMemberships();

	/**
	 * Sets all the team templates this person is a member of.
	 *
	 * @param templateMemberships
	 *            the new team template memberships.
	 */
	void setTeamTemplateMemberships(Set<TeamTemplate> templateMemberships);

	/**
	 * Remove a Person from the list of this person's favourite Persons.
	 *
	 * @param favouritePerson
	 *            Person to be removed from favourite Person list
	 */
	void removeFavouritePerson(Person favouritePerson);

	/**
	 * Specify that this (operator) person is no longer interested in a
	 * particular coverage group.
	 *
	 * @param coverage
	 *            the coverage group to remove from the favourites
	 */
	public void removeFavouriteCoverage(Group coverage);

	/**
	 * Indicates that the web password has been modified.
	 */
	public boolean isWebCredentialModified();

	/**
	 * Indicates that the phone password has been modified.
	 */
	public boolean isPhoneCredentialModified();

	/**
	 * Resets what isWebCredentialModified and isPhoneCredentialModified report.
	 */
	void clearCredentialsModified();

	//Methods to allow restricted removal of administrative groups
	boolean updateAdministrativeGroups(Collection<AdministrativeGroup> newAdministrativeGroups, boolean partialUpdate, boolean allowDelete);

  /**
   * A single replacement person, kept separately from the VacationReplacement sets above.
   */
  Person getReplacement();

  void setReplacement(Person replacement);

	/**
	 * Gets the recorded last login time.
	 *
	 * @return the last login
	 */
    Date getLastLogin();

	/**
	 * Sets the recorded last login time.
	 *
	 * @param lastLogin
	 *            the last login
	 */
	void setLastLogin(Date lastLogin);

	/**
	 * Sets the last login field to the current server time.
	 */
	void updateLastLogin();

	/**
	 * Gets the recorded last unsuccessful login time.
	 *
	 * @return the current locked out time
	 */
    Date getLockOutTime();

	/**
	 * Sets the recorded last unsuccessful login time.
	 *
	 * @param lockOutTime
	 *            the lockout time
	 */
	void setLockOutTime(Date lockOutTime);

	/**
	 * Sets the last unsuccessful login field to the current server time.
	 */
	void updateLockOutTime();

	/**
	 * Gets the recorded last unsuccessful login count.
	 *
	 * @return the current locked out counter
	 */
    int getLockOutCounter();

	/**
	 * Sets the recorded last unsuccessful login count.
	 *
	 * @param lockOutCounter
	 *            the current locked out counter
	 */
	void setLockOutCounter(int lockOutCounter);

	/**
	 * Indicates the locked out status
	 *
	 * @return true if user is locked out because of too many logins unsuccessful login attempts
	 */
	boolean isLockedOut();

	/**
	 * Resets the recorded last unsuccessful login count and time.
	 */
	void resetLockedOut();
}
