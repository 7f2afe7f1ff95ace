/*
 * Declares the data-access contract for organizations and for the records each one owns:
 * languages, time zones, holidays, LDAP connections and domains, clusters, device names, user
 * service providers, custom attributes and fields, quotas and event domains. Most methods take an
 * Organization or an organization id and return what belongs to it. Others save, merge or delete
 * one of those records. A further group lists the persons, sites, subscriptions, holidays or
 * coverages that refer to a given language, time zone, country, cluster or LDAP record, so a
 * caller can see what still uses that record.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomPage;
import com.mitebex.apex.model.EventDomainImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.OrgCluster;
import com.mitebex.apex.model.location.OrgLDAP;
import com.mitebex.apex.model.location.OrgLDAPDomain;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.OrgHoliday;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface OrganizationDAO {

    /*gets total number of orgs in DB*/
    int getNumberOfOrganizations();

    List<String> getAllOrganizationNames();

    /**
     * Takes an Organization and returns one, as mergeOrganization also does. persistOrganization
     * and saveOrUpdate(Organization) take one and return nothing.
     */
    Organization attachOrganization(Organization org);

    void persistOrganization(Organization org);

    Organization getOrganizationById(long orgId);

    Organization getOrganizationByName(String name);

    List<Organization> getAllOrganizations();

    void deleteOrganization(Organization org);

    Organization getDefaultOrganization();

    /**
     * The result is a primitive long, so unlike getOrganizationByName this lookup has no null to
     * return for an unknown name.
     */
    long getOrgIdByName(String orgName);

    List<Site> getSitesInOrg(Organization org);

    OrgLanguage getOrgLanguageById(long langID);

    List<OrgLanguage> getLanguagesInOrg(Organization org);

    /**
     * Covers every organization and returns a Set, where getLanguagesInOrg returns a List for one
     * organization.
     */
    Set<OrgLanguage> getLanguagesInAllOrg();

    OrgLanguage getOrgLanguageByLanguage(Language language, Organization org);

    List<OrgTimeZone> getTimeZonesInOrg(Organization org);

    OrgTimeZone getOrgTimeZoneByTimeZone(TimeZone timeZone, Organization org);

    List<Person> getPersonsInOrg(Organization org);
    /**
     * Returns only the ids, as Longs, not Person objects.
     */
    List<Long> getPersonIDsInOrg(Organization org);
    /**
     * The same listing as getPersonsInOrg, with the given person left out.
     */
    List<Person> getPersonsInOrgExcluding(Person person, Organization org);
    
    /**
     * Returns Team objects despite the name; getCoveragesInOrg is the query that returns the time
     * Group type.
     */
    List<Team> getGroupsInOrg(Organization org);

    List<OrgDeviceName> getOrgDeviceNames(Organization org);

    /**
     * Takes the device-name id as a boxed Long, while most id lookups in this interface take a
     * primitive long.
     */
    OrgDeviceName getOrgDeviceName(Organization org, Long orgDeviceNameId);

    OrgDeviceName getOrgDeviceNameByName(Organization org, String name);

    List<OrgDeviceName> getOrgDeviceNamesForDeviceType(Organization org,DeviceType deviceType);
     /**
      * Starts from a Person instead of an Organization, and returns a Collection rather than the
      * List of the other device-name queries.
      */
     Collection<OrgDeviceName> getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(Person person,DeviceType deviceType);

    List<OrgUserServiceProvider> getUserLevelProvidersInOrg(Organization org);
    List<OrgUserServiceProvider> getUserLevelProvidersInOrgForDeviceType(Organization org, DeviceType deviceType);

    List<Group> getCoveragesInOrg(Organization org);

    List<OrgRole> getRolesInOrg(Organization org);

    Collection<AdministrativeGroup> getAdministrativeGroupsInOrg(Organization org);

    List<Holiday> getHolidaysInOrg(Organization org);

    List<Holiday> getHolidaysInOrgWithCountry(Organization org, Country country);

    Holiday getOrgHoliday(long holidayId);

    List<Holiday> getCustomHolidaysInOrg(Organization org);

    /**
     * Looks up one Country by code within the organization and returns it singly, though the name
     * is plural.
     */
    Country getCountriesInOrgByCountryCode(Organization org, String iso3a2);

    /**
     * saveOrUpdate is overloaded by record type, so the compile-time type of the argument picks
     * the overload.
     */
    void saveOrUpdate(Organization org);

    void saveOrUpdate(OrgLanguage orgLanguage);

    void deleteOrgLanguage(OrgLanguage orgLanguage);

    void saveOrUpdate(OrgTimeZone orgTimeZone);

    void saveOrUpdate(OrgHoliday orgHoliday);

    void saveOrUpdate(OrgLDAP orgLDAP);

    void saveOrUpdate(OrgCluster orgCluster);

    void deleteOrgTimeZone(OrgTimeZone orgTimeZone);

    void deleteOrgHoliday(OrgHoliday orgHoliday);

    void deleteOrgCluster(OrgCluster orgCluster);

    List<Person> getPersonsWithOrgLanguage(OrgLanguage orgLanguage);

    List<Site> getSitesWithCountry(Organization org, Country country);

    List<Site> getSitesWithOrgLanguage(Organization org, OrgLanguage orgLanguage);

    List<Site> getSitesWithOrgTimeZone(Organization org, OrgTimeZone orgTimeZone);

    List<Site> getSitesWithOrgCluster(Organization org, OrgCluster orgCluster);

    List<Subscription> getSubscriptionsWithOrgTimeZone(OrgTimeZone orgTimeZone);

    List<Holiday> getHolidaysWithCountry(Country country);

    List<Person> getPersonsWithOrgTimeZone(OrgTimeZone orgTimeZone);

    List<Group> getCoveragesWithOrgTimeZone(OrgTimeZone orgTimeZone);

    /**
     * Both ids are boxed Longs.
     */
    boolean hasLDAPUsers(Long orgId, Long orgLdapId);

/**
 * Fetches one OrgLDAP by its own id; getOrgLDAPByOrg lists all of an organization's connections by
 * organization id.
 */
OrgLDAP getOrgLDAP(long id);
    List<OrgLDAP> getOrgLDAPByOrg(long orgId);

    void deleteOrgLDAP(OrgLDAP orgLDAP);

    List<Recipient> getAllRecipientsInOrg(Organization org);

    UserServiceProvider getUserServiceProvider(long id);

    OrgUserServiceProvider getOrgUserServiceProvider(long id);

    // Custom Attributes
    void addCustomAttributeCategory(String name, String externalKey);

    /**
     * External-key lookups always take an organization id with the key, so they search one
     * organization at a time.
     */
    CustomAttributeCategory getCustomAttributeCategoryByExternalKey(long orgId, String externalKey);

    Attribute getCustomAttributeByExternalKey(long orgId, String externalKey);

    CustomField getCustomFieldByExternalKey(long orgId, String externalKey);

    /**
     * Identifies the organization by name, not by the id the lookups above use.
     */
    void removeCustomAttributeCategory(String externalKey, String orgName);

    /**
     * In this overload of addCustomAttributeCategory the first String is the external key. In the
     * overload at the top of this group the first String is the name and the key comes second.
     */
    void addCustomAttributeCategory(String externalKey, CustomAttributeCategory category);

    void removeCustomField(String externalKey, String customFieldCategoryId);

    /**
     * The only custom-field removal here that returns a value, a String-to-String map.
     */
    Map<String,String> removeCustomFields(String externalKeys, Collection<String> customFieldIds);

    void addCustomField(String externalKey, CustomField customField, Collection<String> customFieldCategoryIds);

    /**
     * Overload of addCustomField without the collection of category ids.
     */
    void addCustomField(String externalKeys, CustomField customField);

    CustomField getCustomField(String externalKey, String category);

    // LDAP
    OrgLDAP getOrgLDAPByNameInOrg(long orgId, String ldapName);

    //LOCATION DOMAIN
    void removeEventDomains(String externalKeys, Collection<String> domainExternalKeys );

    /**
     * Each merge call takes one record and returns a record of the same type.
     */
    Organization mergeOrganization(Organization org);

    OrgHoliday mergeOrgHoliday(OrgHoliday org);

    OrgTimeZone mergeOrgTimeZone(OrgTimeZone org);

    OrgLanguage mergeOrgLanguage(OrgLanguage org);

    int getSystemOrganizationCount();

    /**
     * The name, LDAP and device-name checks here all take the organization id as a boxed Long.
     */
    boolean checkIfCompanyNameExists(String organizationName, Long orgId);

    boolean checkIfLDAPNameExists(Long ldapId, String ldapName, Long orgId);

    boolean checkIfOrgDeviceNameNameExists(String orgDeviceName, DeviceType deviceType, Long orgId);

    List<CustomPage> getCustomPagesInOrg(Organization org);

    Collection<Person> getPersonsByOrgLDAP(OrgLDAP orgLDAP);

    OrgLDAPDomain getOrgLDAPDomain(long id);

    OrgLDAPDomain getOrgLDAPDomainByNameInOrg(long orgId, String domainName);

    Collection<Person> getPersonsUsingOrgLDAPDomain(OrgLDAPDomain domain);

    /**
     * @return the id of the company of the event of the conference, or null when there is none
     */
    Long getCompanyIdByConferenceId(long conferenceId);
    
    Organization getCompanyTemplate();
    /**
     * Takes no argument, so it cannot be limited to one organization.
     */
    void disableSSOForAllCompanies();
    
    /**
     * Takes a single OrgQuota, while the getters below return OrgQuotas totals.
     */
    void saveOrUpdateOrgQuotas(OrgQuota orgQuotas);
    OrgQuotas getOrgQuotaTotals(Organization org);
    List<OrgQuotas> getAllOrgQuotaTotals();
    /**
     * Unlike getAllOrgQuotaTotals, the name restricts this list to active organizations.
     */
    List<OrgQuotas> getAllActiveOrgQuotas();

	/**
	 * Takes an EventDomainImpl rather than the EventDomain type.
	 */
	void saveOrUpdateDomain(EventDomainImpl eventDomainImpl);

    /**
     * @return the ids of the organizations whose status is one of the given ones
     */
    List<Long> getAllOrganizationIdsWithStatus(List<OrganizationStatus> status);
    
}
