/*
 * Declares the organization-level operations of the view services. They fetch, create, merge and
 * delete Organization records, and read or replace what belongs to one organization: languages,
 * time zones, countries, holidays, clusters, quotas, LDAP directory entries, device names, roles,
 * administrative groups, custom fields and event domains. The interface holds no state and fixes
 * no call order. Each call that needs a scope is passed it as an Organization object, a numeric id
 * or a name string. Several members return raw or concrete collection types, which shapes how
 * callers read the results.
 */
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
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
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

public interface OrganizationService {

    public int getNumberOfOrganizations();

    public List<String> getAllOrganizationNames();

    public boolean isMSPInstalled();

    /**
     * Returns an Organization instead of void, unlike persistOrganization and
     * saveOrUpdateOrganization, so the caller gets back the instance the implementation hands out
     * and can keep working with that reference.
     */
    public Organization attachOrganization(Organization organization);

    public void persistOrganization(Organization organization);

    public SortedSet<Organization> getAllOrganizations();

    public Organization getOrganization(long organizationId);

    public Organization getOrganizationByName(String organizationName);

    /**
     * The return type is a primitive long, so an unknown name can never come back as null; an
     * implementation has to signal it with a value or an exception.
     */
    public long getOrgIdByName(String name);

    public Organization getDefaultOrganization();

    public boolean isDefaultOrganization(Organization organization);

    public Organization mergeOrganization(Organization organization);

    public Organization createOrganization();

    public OrgLanguage getOrgLanguage(long orgLanguageId);

    public List<OrgLanguage> getLanguagesInOrg(Organization organization);

    public Set<OrgLanguage> getLanguagesInAllOrg();

    public OrgLanguage getOrgLanguageByOrgIdName(long orgId, final String language);

    public OrgTimeZone getOrgTimeZoneByOrgIdName(long orgId, String name);

    public SortedSet<OrgLanguage> getOrgLanguagesFromLanguages(Set<Language> languages, Organization organization);

    public List<OrgTimeZone> getTimeZonesInOrg(Organization organization);

    /**
     * Takes the time zone id as a String together with a SortedSet of candidates that the caller
     * supplies, rather than an Organization.
     */
    public OrgTimeZone getOrgTimeZoneWithId(String timeZoneId, SortedSet<OrgTimeZone> availableTimeZones);

    public OrgLanguage getOrgLanguageWithId(String languageId, SortedSet<OrgLanguage> availableLanguages);

    public List<Site> getSitesInOrg(Organization organization);

    public List<Person> getPersonsInOrg(Organization organization, Person person);

    /**
     * Both overloads share a name but differ in argument order: passing a Person first selects
     * this three-argument form, and passing a long first selects the two-argument form below.
     */
    public List<Person> getPersonsInOrgExcluding(Person excludeFromLeadership, Organization organization, Person excludedPerson);

    public List<Person> getPersonsInOrgExcluding(long excludedPersonId, Organization organization);

    public List<Long> getPersonIDsInOrg(Organization organization);

    public List<Country> getCountriesInOrg(Organization organization);

    public Country getCountriesInOrgByCountryCode(final Organization organization, final String countryCode);

    public SortedSet<Region> getRegionsInOrg(Organization organization);

    public List<GroupableRecipient> getAvailableGroupsPersonsInOrg(Organization organization, Team team);

    public List<Person> getAvailableSchedulePersons(Organization organization, CoverageTimeframe coverageTimeframe, Person person);

    public List<OrgDeviceName> getOrgDeviceNames(Organization organization);

    public OrgDeviceName getOrgDeviceNameByName(Organization organization, String name);

    public List<OrgDeviceName> getOrgDeviceNamesForDeviceType(Organization organization, DeviceType deviceType);

    public Collection<OrgDeviceName> getOrgDeviceNamesForDeviceTypeNotOwnedByPerson(Person person, DeviceType deviceType);

    public List<OrgUserServiceProvider> getUserLevelProvidersInOrg(Organization organization);

    public List<OrgUserServiceProvider> getUserLevelProvidersInOrgForDeviceType(Organization organization, DeviceType deviceType);

    public SortedSet<Group> getCoveragesInOrg(Organization organization);

    public void saveOrUpdateOrganization(Organization organization);

    /**
     * Both ids are boxed Long, so a caller can pass null here, unlike getOrgLDAP, whose id is a
     * primitive long.
     */
    public boolean hasLDAPUsers(Long organizationId, Long orgLDAPId);

    public void saveOrUpdateOrgLDAP(OrgLDAP orgLDAP);

    public OrgLDAP getOrgLDAP(Organization organization, long orgLDAPId);

    public void deleteOrgLDAP(OrgLDAP orgLDAP);

    public void deleteAllOrgLDAPById(Organization organization, Collection<Long> removeIds);

    public OrgLDAP getOrgLDAPByNameInOrg(long organizationId, String name);

    public Collection<Person> getPersonsByOrgLDAP(OrgLDAP orgLDAP);

    //creates and attaches the OrgLDAP
    public OrgLDAP createOrgLDAP(Person person);
    
    public List<OrgLDAP> getOrderedOrgLDAPList(Organization organization);
    
    public List<OrgLDAP> getOrgLDAPList(long orgId);
    
    public void setOrderForOrgLDAP(Organization organization, String[] ldapIds);

    public void moveUpOrgLDAP(Organization organization, int ldapId);

    public void moveDownOrgLDAP(Organization organization, int ldapId);

    /**
     * Overload resolution picks the Set version below whenever the argument's static type is a
     * Set, because it is more specific; a List or other Collection argument lands here.
     */
    public Map<String, List<OrgDeviceName>> removeDeviceTypes(final Collection<DeviceType> deviceTypes,
                                                              final Organization o);

    public Map<String, List<OrgDeviceName>> removeDeviceTypes(final Set<DeviceType> deviceTypes,
                                                              final Organization o);

    public Map<String, List<OrgDeviceName>> removeDeviceType(final DeviceType deviceType, final Organization o);

    /**
     * The map's values are raw List, so element types are not checked at compile time and callers
     * must cast what they read. The same holds for the four save methods that follow.
     */
    public Map<String, List> saveOrUpdateCountries(Organization organization, SortedSet<Country> countries);

    public Map<String, List> saveOrUpdateOrgLanguages(Organization organization, Set<Language> languages);

    public Map<String, List> saveOrUpdateOrgTimeZones(Organization organization, Set<TimeZone> removedTimeZones);

    public Map<String, List> saveOrUpdateOrgHolidays(Organization organization, Collection<Holiday> removedHolidays);

    public Map<String, List> saveOrUpdateOrgClusters(final Organization organization, final Set<Cluster> clusters);

    public void deleteOrganization(Organization organization);

    /**
     * An int argument widens to long and selects this overload; an Organization argument selects
     * the one above.
     */
    public void deleteOrganization(long organizationId);

    public List<OrgRole> getRolesInOrg(Organization organization);

    public List<OrgRole> getVisibleRolesInOrg(Organization organization);

    public Collection<AdministrativeGroup> getFilteredAdministrativeGroupsInOrg(Collection<AdministrativeGroup> administrator, String personId, Organization organization);

    public Collection<AdministrativeGroup> getViewableAdministrativeGroupsInOrg(Organization organization);

    public Collection<AdministrativeGroup> getAdministrativeGroupsInOrg(Organization organization, Collection<String> administrativeGroupIds);

    public Collection<AdministrativeGroup> getAllAdministrativeGroupsInOrg(Organization organization);

    public Collection<AdministrativeGroup> getOtherAdministrativeGroupsInOrg(AdministrativeGroup ag, Organization organization);

    public List<Holiday> getHolidaysInOrg(Organization organization);

    public List<Holiday> getHolidaysInOrgWithCountry(final Organization organization, final Country country);

    public void addStandardHolidaysToOrg(Organization organization, List<String> standardHolidayNames);

    public void removeHolidaysFromOrg(Organization organization, List<String> holidayNames);

    public List<Holiday> getCustomHolidaysInOrg(Organization organization);

    public void addCustomHolidaysToOrg(Organization organization,
                                       List<String> customHolidayNames);

    public List<Recipient> getAllRecipientsInOrg(Organization organization, Person actor);

    /**
     * The String overload and the CustomAttributeCategory overload at 209 are unrelated reference
     * types, so a bare null second argument is ambiguous and will not compile without a cast.
     */
    public void addCustomAttributeCategory(String companyName, String category);

    public void removeCustomAttributeCategory(String companyName, String category);

    public void addCustomAttributeCategory(String companyName, CustomAttributeCategory category);

    public CustomAttributeCategory getCustomAttributeCategoryByExternalKey(long orgId, String externalKey);

    public Attribute getCustomAttributeByExternalKey(long orgId, String externalKey);
    
    public CustomField getCustomFieldByExternalKey(long orgId, String externalKey); 

    public void removeCustomField(String companyName, String customFieldName);

    /**
     * Unlike the single-name removeCustomField, which returns void, this batch form returns a
     * Map<String, String> to the caller.
     */
    public Map<String, String> removeCustomFields(String companyName, Collection<String> customFieldNames);

    public void addCustomField(String companyName, CustomField customField);

    /**
     * This adds a third parameter, a collection of selected category names, to the two-argument
     * addCustomField.
     */
    public void addCustomField(String organizationName, CustomField customField, Collection<String> selectedCategories);

    public CustomField getCustomField(String companyName, String customFieldName);

    /**
     * The declared return type is the concrete ArrayList rather than List, so implementations must
     * return exactly that class or a subclass.
     */
    public ArrayList<String> removeEventDomains(String companyName, Collection<String> eventDomainIds);

    public void setDefaultEventDomain(String companyName, EventDomain eventDomain);

    public void deleteOrgDeviceNames(String orgId, Collection<String> deviceNameIds);

    public OrgDeviceName getOrgDeviceName(Organization organization, Long orgDeviceNameId);
    
    public int getSystemOrganizationCount();

    /**
     * These three checks omit the public modifier, but interface methods are implicitly public, so
     * they are as visible as the rest.
     */
    boolean checkIfLDAPNameExists(Long organizationId, String name, Long ldapId);
    
    boolean checkIfCompanyNameExists(String name, Long ldapId);
    
    boolean checkIfOrgDeviceNameNameExists(String name, DeviceType deviceType, Long deviceId);

    public List<CustomPage> getCustomPagesInOrg(Organization organization);

    public void addStandardHolidaysFromSite(Organization organization, Site site);

    public Organization getCompanyTemplate();
    
    public void copyTemplateCompanyRoles(Organization organization);

    public SortedSet<Organization> getOrganizationsByUser(Person person);

    public void saveOrUpdateOrgQuotas(Organization organization, Set<OrgQuota> quotas);

    public OrgQuotas getCompanyQuotaTotals(Organization organization);
    
    public List<OrgQuotas> getAllCompanyQuotaTotals();
    
    public Integer getTotalUserQuota();
    
    public Integer getTotalGroupQuota();
    
    public Integer getTotalMobileUserQuota();
    
    public boolean hasAnyQuotaExceededLicense();

    /**
     * Declares three checked exception types, so every caller must catch them or declare them in
     * turn. On success it returns the resolved Organization.
     */
    public Organization validateCompany(String companyName) throws TelviRoCompanyNotSpecifiedException, TelviRoCompanyUnrecognizedException, TelviRoCompanyInvalidStateException;

    public void copyPermissionsGrant(Organization organization);

    public TimeZone getTimeZoneByName(String timeZoneId);
    
    public void saveOrUpdateDomain(EventDomainImpl eventDomain);
}
