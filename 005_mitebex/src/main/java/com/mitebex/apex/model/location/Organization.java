/*
 * Holds one organization's settings and the collections attached to it: sites, countries,
 * languages, time zones, clusters, roles, admin groups, holidays, device types and names, custom
 * attributes and fields, event domains, LDAP servers, password policy and quotas. Most collection
 * getters create an empty set the first time they are read, so add, remove and lookup methods can
 * run in any order without null checks. Roles, admin groups and user-level providers stay null
 * until a private synchronized initializer runs from their add, remove or has method. Lookups scan
 * linearly and return the first match or null. Status drives the available flag, and name then
 * status define ordering and equality keys.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.Role;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.attributes.CustomAttributeCategoryImpl;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoNetworkException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomPage;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.QuotaType;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.devices.DeviceName;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.StandardDeviceName;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.OrgHoliday;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Organization extends TelviRoAuditableModelObject implements Comparable {
   private static final int MAX_DESCRIPTION_LENGTH = 255;
   private static final int MAX_NAME_LENGTH = 255;
   private long id;
   private String name = "";
   private String description;
   /**
    * Holds "Y" or "N"; setStatus rewrites it on every call, with "Y" only for ACTIVE.
    */
   private String available = "Y";
   private String callInNumber;
   private boolean defaultCompany = false;
   private boolean auditEnabled = true;
   private boolean singleSignOnAllowed = false;
   private OrganizationStatus status;
   private SortedSet<Site> sites;
   private SortedSet<Country> countries;
   private SortedSet<OrgLanguage> orgLanguages;
   private SortedSet<OrgTimeZone> orgTimeZones;
   private Set<OrgCluster> orgClusters;
   /**
    * Null until ensureFunctionsInitialized runs, so getFunctions can return null on a fresh
    * object.
    */
   private Set<Role> functions;
   /**
    * Null until ensureAdminGroupsInitialized runs; getAdminGroups returns the raw field.
    */
   private Set<AdministrativeGroup> adminGroups;
   private SortedSet<OrgHoliday> holidays;
   private SortedSet<DeviceType> validDeviceTypes;
   private Set<OrgDeviceName> orgDeviceNames;
   /**
    * Null until ensureUserLevelProvidersInitialized runs; getUserLevelProviders returns the raw
    * field.
    */
   private Set<OrgUserServiceProvider> userLevelProviders;
   private Collection<CustomAttributeCategory> customAttributeCategories;
   private SortedSet<CustomField> customFields;
   private Collection<EventDomain> eventDomains;
   private Set<CustomPage> customPages;
   private List<OrgLDAP> ldaps;
   private OrgPasswordPolicy passwordPolicy;
   /**
    * Left null until addOrgQuota assigns it; while null, getOrgQuotas hands out a fresh empty set
    * instead.
    */
   private Set<OrgQuota> orgQuotas;

   public Organization() {
      // Assigns the field directly rather than through setStatus, so available keeps its initial
      // "Y" even though ASSIGNED would otherwise map to "N".
      this.status = OrganizationStatus.ASSIGNED;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      // The inherited checkLength is given a 255-character ceiling before the value is stored.
      this.checkLength("Description", description, null, 255);
      this.description = description;
   }

   @Override
   public long getId() {
      return this.id;
   }

   @Override
   public void setId(long id) {
      this.id = id;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.checkLength("Name", name, null, 255);
      this.name = name;
   }

   public SortedSet<Site> getSites() {
      if (this.sites == null) {
         // Goes through setSites, unlike the other lazy getters which assign their field directly.
         this.setSites(new TreeSet());
      }

      return this.sites;
   }

   /**
    * Linear scan by id; an empty set or no site with that id gives null.
    */
   public Site getSite(long siteId) {
      Iterator iterator = this.getSites().iterator();

      Site site;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         site = (Site)iterator.next();
      } while(site.getId() != siteId);

      return site;
   }

   public void setSites(SortedSet<Site> sites) {
      this.sites = sites;
   }

   public void addSite(Site site) {
      this.getSites().add(site);
   }

   public OrganizationStatus getStatus() {
      return this.status;
   }

   public void setStatus(OrganizationStatus status) {
      this.status = status;
      // The status is stored first so these checks read the new value. Example: ACTIVE gives "Y";
      // ASSIGNED, any other status, or null gives "N".
      if(this.getStatus() != null) {
         if(this.getStatus().equals(OrganizationStatus.ACTIVE)) {
            this.setAvailable("Y");
         } else {
            this.setAvailable("N");
         }
      } else {
         this.setAvailable("N");
      }

   }

   public String getAvailable() {
      return this.available;
   }

   public void setAvailable(String available) {
      this.available = available;
   }

   public boolean isDefaultCompany() {
      return this.defaultCompany;
   }

   public void setDefaultCompany(boolean defaultCompany) {
      this.defaultCompany = defaultCompany;
   }

   public boolean isActive() {
      // Each status predicate returns false instead of throwing when no status is set.
      return this.getStatus() != null && this.getStatus().isActive();
   }

   public boolean isAssigned() {
      return this.getStatus() != null && this.getStatus().isAssigned();
   }

   public boolean isMaintenace() {
      return this.getStatus() != null && this.getStatus().isMaintenace();
   }

   public boolean isTerminated() {
      return this.getStatus() != null && this.getStatus().isTerminated();
   }

   public boolean isTest() {
      return this.getStatus() != null && this.getStatus().isTest();
   }

   public boolean isNew() {
      // An id of 0 marks the organization as not yet given an id.
      return this.getId() == 0L;
   }

   public boolean isSingleSignOnAllowed() {
      return this.singleSignOnAllowed;
   }

   public void setSingleSignOnAllowed(boolean singleSignOnAllowed) {
      this.singleSignOnAllowed = singleSignOnAllowed;
   }

   public SortedSet<Country> getCountries() {
      if (this.countries == null) {
         this.countries = new TreeSet();
      }

      return this.countries;
   }

   public void setCountries(SortedSet<Country> countries) {
      this.countries = countries;
   }

   public void removeCountry(Country country) {
      this.getCountries().remove(country);
   }

   public void addCountry(Country country) {
      this.getCountries().add(country);
   }

   public boolean hasCountries() {
      // Returns the isEmptyCollection result directly, so it yields true when the set holds no
      // countries; isComplete is written around this sense, as are the language and time-zone
      // versions.
      return this.isEmptyCollection(this.getCountries());
   }

   public boolean hasCountry(Country country) {
      this.ensureValidParameter(country);
      return this.getCountries() == null?false:this.getCountries().contains(country);
   }

   public SortedSet<OrgLanguage> getOrgLanguages() {
      if (this.orgLanguages == null) {
         this.orgLanguages = new TreeSet();
      }

      return this.orgLanguages;
   }

   public OrgLanguage getOrgLanguage(long orgLanguageId) {
      Iterator iterator = this.getOrgLanguages().iterator();

      OrgLanguage orgLanguage;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         orgLanguage = (OrgLanguage)iterator.next();
      } while(orgLanguage.getId() != orgLanguageId);

      return orgLanguage;
   }

   public void setOrgLanguages(SortedSet<OrgLanguage> orgLanguages) {
      this.orgLanguages = orgLanguages;
   }

   public void removeOrgLanguage(OrgLanguage orgLanguage) {
      this.getOrgLanguages().remove(orgLanguage);
   }

   public void addOrgLanguage(OrgLanguage orgLanguage) {
      this.getOrgLanguages().add(orgLanguage);
   }

   public boolean hasOrgLanguages() {
      return this.isEmptyCollection(this.getOrgLanguages());
   }

   public boolean hasOrgLanguage(OrgLanguage language) {
      this.ensureValidParameter(language);
      return this.getOrgLanguages() == null?false:this.getOrgLanguages().contains(language);
   }

   public SortedSet<OrgTimeZone> getOrgTimeZones() {
      if (this.orgTimeZones == null) {
         this.orgTimeZones = new TreeSet();
      }

      return this.orgTimeZones;
   }

   /**
    * A HashSet rather than a TreeSet, so clusters rely on hashCode and equals instead of an
    * ordering.
    */
   public Set<OrgCluster> getOrgClusters() {
      if (this.orgClusters == null) {
         this.orgClusters = new HashSet();
      }

      return this.orgClusters;
   }

   public void setOrgClusters(Set<OrgCluster> orgClusters) {
      this.orgClusters = orgClusters;
   }

   /**
    * Scans in the set's sorted order and returns the first entry with that id, or null.
    */
   public OrgTimeZone getOrgTimeZone(long orgTimeZoneId) {
      Iterator iterator = this.getOrgTimeZones().iterator();

      OrgTimeZone orgTimeZone;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         orgTimeZone = (OrgTimeZone)iterator.next();
      } while(orgTimeZone.getId() != orgTimeZoneId);

      return orgTimeZone;
   }

   /**
    * Matches on the wrapped time zone's equals rather than on id; the first match in sorted order
    * wins.
    */
   public OrgTimeZone getOrgTimeZone(TimeZone tz) {
      Iterator iterator = this.getOrgTimeZones().iterator();

      OrgTimeZone orgTimeZone;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         orgTimeZone = (OrgTimeZone)iterator.next();
      } while(!orgTimeZone.getTimeZone().equals(tz));

      return orgTimeZone;
   }

   public void setOrgTimeZones(SortedSet<OrgTimeZone> orgTimeZones) {
      this.orgTimeZones = orgTimeZones;
   }

   public void removeOrgTimeZones(OrgTimeZone orgTimeZone) {
      this.getOrgTimeZones().remove(orgTimeZone);
   }

   public void removeOrgClusters(OrgCluster orgCluster) {
      this.getOrgClusters().remove(orgCluster);
   }

   public void addOrgTimeZones(OrgTimeZone orgTimeZone) {
      this.getOrgTimeZones().add(orgTimeZone);
   }

   public void addOrgClusters(OrgCluster orgCluster) {
      this.getOrgClusters().add(orgCluster);
   }

   public boolean hasOrgTimeZones() {
      return this.isEmptyCollection(this.getOrgTimeZones());
   }

   public boolean hasOrgTimeZone(OrgTimeZone tzone) {
      this.ensureValidParameter(tzone);
      return this.getOrgTimeZones() == null?false:this.getOrgTimeZones().contains(tzone);
   }

   public Set<Role> getFunctions() {
      return this.functions;
   }

   public void setFunctions(Set<Role> functions) {
      this.functions = functions;
   }

   public void addFunction(Role function) {
      // Creates the set on first use, so the add below cannot hit a null set.
      this.ensureFunctionsInitialized();
      this.getFunctions().add(function);
   }

   public void removeFunction(Role function) {
      this.ensureFunctionsInitialized();
      this.getFunctions().remove(function);
   }

   /**
    * Unlike getFunctionByName, this initializes the set, so after calling it getFunctions no
    * longer returns null.
    */
   public boolean hasFunction(Role function) {
      this.ensureFunctionsInitialized();
      return this.getFunctions().contains(function);
   }

   /**
    * Reads the field without initializing it; a null set or no role with exactly that name both
    * give null.
    */
   public Role getFunctionByName(String name) {
      Set functions = this.getFunctions();
      if(functions == null) {
         return null;
      } else {
         Iterator iterator = functions.iterator();

         Role function;
         do {
            if(!iterator.hasNext()) {
               return null;
            }

            function = (Role)iterator.next();
         } while(!function.getName().equals(name));

         return function;
      }
   }

   /**
    * Synchronized on this organization so that two threads reaching the first-use check together
    * cannot each install a separate set and lose one of them.
    */
   private synchronized void ensureFunctionsInitialized() {
      Set functions = this.getFunctions();
      if(functions == null) {
         functions = new HashSet();
         this.setFunctions(functions);
      }

   }

   public Set<AdministrativeGroup> getAdminGroups() {
      return this.adminGroups;
   }

   public void setAdminGroups(Set<AdministrativeGroup> adminGroups) {
      this.adminGroups = adminGroups;
   }

   public void addAdminGroup(AdministrativeGroup adminGroup) {
      this.ensureAdminGroupsInitialized();
      this.getAdminGroups().add(adminGroup);
   }

   public void removeAdminGroup(AdministrativeGroup adminGroup) {
      this.ensureAdminGroupsInitialized();
      this.getAdminGroups().remove(adminGroup);
   }

   public boolean hasAdminGroup(AdministrativeGroup adminGroup) {
      this.ensureAdminGroupsInitialized();
      return this.getAdminGroups().contains(adminGroup);
   }

   private synchronized void ensureAdminGroupsInitialized() {
      Set functions = this.getAdminGroups();
      if(functions == null) {
         functions = new HashSet();
         this.setAdminGroups(functions);
      }

   }

   /**
    * Searches the admin groups by exact name; a never-initialized set gives null without being
    * created.
    */
   public AdministrativeGroup getRoleByName(String name) {
      Set roles = this.getAdminGroups();
      if(roles == null) {
         return null;
      } else {
         Iterator iterator = roles.iterator();

         AdministrativeGroup role;
         do {
            if(!iterator.hasNext()) {
               return null;
            }

            role = (AdministrativeGroup)iterator.next();
         } while(!role.getName().equals(name));

         return role;
      }
   }

   public Set<OrgUserServiceProvider> getUserLevelProviders() {
      return this.userLevelProviders;
   }

   public void setUserLevelProviders(Set<OrgUserServiceProvider> userLevelProviders) {
      this.userLevelProviders = userLevelProviders;
   }

   public void addUserLevelProvider(OrgUserServiceProvider userLevelProviders) {
      this.ensureUserLevelProvidersInitialized();
      this.getUserLevelProviders().add(userLevelProviders);
   }

   public void removeUserLevelProvider(OrgUserServiceProvider userLevelProviders) {
      this.ensureUserLevelProvidersInitialized();
      this.getUserLevelProviders().remove(userLevelProviders);
   }

   /**
    * Like hasFunction and hasAdminGroup, it creates the provider set as a side effect before
    * testing membership.
    */
   public boolean hasUserlevelprovider(OrgUserServiceProvider userLevelProviders) {
      this.ensureUserLevelProvidersInitialized();
      return this.getUserLevelProviders().contains(userLevelProviders);
   }

   private synchronized void ensureUserLevelProvidersInitialized() {
      Set userlevelproviders = this.getUserLevelProviders();
      if(userlevelproviders == null) {
         userlevelproviders = new HashSet();
         this.setUserLevelProviders(userlevelproviders);
      }

   }

   // true when the collection is null or empty
   private boolean isEmptyCollection(Collection col) {
      return col != null && !col.isEmpty()?false:true;
   }

   public SortedSet<OrgHoliday> getHolidays() {
      if (this.holidays == null) {
         this.holidays = new TreeSet();
      }

      return this.holidays;
   }

   public OrgHoliday getHoliday(long holidayId) {
      Iterator iterator = this.getHolidays().iterator();

      OrgHoliday orgHoliday;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         orgHoliday = (OrgHoliday)iterator.next();
      } while(orgHoliday.getId() != holidayId);

      return orgHoliday;
   }

   public void setHolidays(SortedSet<OrgHoliday> holidays) {
      this.holidays = holidays;
   }

   public void addHoliday(OrgHoliday holiday) {
      // A holiday that the set reports as already present is skipped.
      if(!this.hasHoliday(holiday)) {
         this.getHolidays().add(holiday);
      }

   }

   public void addHoliday(Holiday holiday) {
      // Wraps the shared holiday in a new OrgHoliday so both the membership test and the add work
      // on the wrapper.
      OrgHoliday oh = new OrgHoliday(holiday);
      if(!this.hasHoliday(oh)) {
         this.getHolidays().add(oh);
      }

   }

   /**
    * Removes every entry whose country and name both equal the holiday's, not only the first;
    * iterator.remove lets the set shrink during the loop without ConcurrentModificationException.
    */
   public void removeHoliday(Holiday holiday) {
      SortedSet sortedHolidays = this.getHolidays();
      Iterator holidayIt = sortedHolidays.iterator();

      while(holidayIt.hasNext()) {
         OrgHoliday orgHoliday = (OrgHoliday)holidayIt.next();
         if(orgHoliday.getCountry().equals(holiday.getCountry()) && orgHoliday.getName().equals(holiday.getName())) {
            holidayIt.remove();
         }
      }

   }

   public void removeHoliday(OrgHoliday holiday) {
      SortedSet sortedHolidays = this.getHolidays();
      sortedHolidays.remove(holiday);
   }

   /**
    * With the default TreeSet, contains uses the holidays' compareTo rather than equals.
    */
   public boolean hasHoliday(OrgHoliday holiday) {
      SortedSet sortedHolidays = this.getHolidays();
      return sortedHolidays.contains(holiday);
   }

   public void clearHolidays() {
      SortedSet sortedHolidays = this.getHolidays();
      sortedHolidays.clear();
   }

   public SortedSet<DeviceType> getValidDeviceTypes() {
      if (this.validDeviceTypes == null) {
         this.validDeviceTypes = new TreeSet();
      }

      return this.validDeviceTypes;
   }

   private boolean hasDeviceType(DeviceType deviceType) {
      return this.getValidDeviceTypes().contains(deviceType);
   }

   /**
    * True only when the valid types contain DeviceType.VOICE.
    */
   public boolean hasVoiceDeviceType() {
      return this.hasDeviceType(DeviceType.VOICE);
   }

   public void setValidDeviceTypes(SortedSet<DeviceType> validDeviceNames) {
      this.validDeviceTypes = validDeviceNames;
   }

   /**
    * Because each has-method reports emptiness, this is true only when countries, languages and
    * time zones each hold at least one entry. Example: one country, one language and no time zone
    * gives false.
    */
   public boolean isComplete() {
      return !this.hasCountries() && !this.hasOrgLanguages() && !this.hasOrgTimeZones();
   }

   @Override
   public List<Object> registerMyEquates() {
      // Name and status are the equality keys handed to the inherited createEquatesList, the same
      // two fields compareTo orders by.
      return this.createEquatesList(new Object[]{this.getName(), this.getStatus()});
   }

   @Override
   public int compareTo(Object obj) {
      // The cast throws ClassCastException for a non-Organization argument. Status is only
      // compared when names tie; for example, two organizations both named "A" are ordered by
      // status.
      Organization tempOrg = (Organization)obj;
      int compareResult = this.getName().compareTo(tempOrg.getName());
      if(compareResult == 0) {
         compareResult = this.getStatus().compareTo(tempOrg.getStatus());
      }

      return compareResult;
   }

   public void addDeviceType(DeviceType deviceType) {
      this.getValidDeviceTypes().add(deviceType);
   }

   public void addDeviceType(String deviceType) {
      // Empty strings are skipped here, while addSelectedDeviceTypes converts every string without
      // that check.
      if(!StringUtility.isEmptyString(deviceType)) {
         this.addDeviceType(DeviceType.valueOf(deviceType));
      }

   }

   /**
    * Each string goes through DeviceType.valueOf before being added; repeated strings leave one
    * entry because the target is a set.
    */
   public void addSelectedDeviceTypes(Collection<String> objIdCol) {
      Iterator iterator = objIdCol.iterator();

      while(iterator.hasNext()) {
         String objId = (String)iterator.next();
         this.getValidDeviceTypes().add(DeviceType.valueOf(objId));
      }

   }

   public void removeSelectedDeviceTypes(Collection<String> objIdCol) {
      Iterator iterator = objIdCol.iterator();

      while(iterator.hasNext()) {
         String objId = (String)iterator.next();
         // Each string is converted the same way; a type not present in the set is simply not
         // removed.
         this.getValidDeviceTypes().remove(DeviceType.valueOf(objId));
      }

   }

   public void addDeviceTypes(Collection<DeviceType> deviceTypeCol) {
      this.getValidDeviceTypes().addAll(deviceTypeCol);
   }

   public OrgDeviceName getOrgDeviceName(String deviceNameString) {
      // An empty name returns null before the set is created; otherwise the set is created if
      // needed and scanned for an exact name match.
      if(!StringUtility.isEmptyString(deviceNameString)) {
         if(this.orgDeviceNames == null) {
            this.setOrgDeviceNames(new TreeSet());
         }

         Iterator iterator = this.orgDeviceNames.iterator();

         OrgDeviceName deviceName;
         do {
            if(!iterator.hasNext()) {
               return null;
            }

            deviceName = (OrgDeviceName)iterator.next();
         } while(!deviceName.getName().equals(deviceNameString));

         return deviceName;
      } else {
         return null;
      }
   }

   public Set<OrgDeviceName> getOrgDeviceNames() {
      if (this.orgDeviceNames == null) {
         this.setOrgDeviceNames(new TreeSet());
      }

      return this.orgDeviceNames;
   }

   public void setOrgDeviceNames(Set<OrgDeviceName> orgDeviceNames) {
      this.orgDeviceNames = orgDeviceNames;
   }

   /**
    * Returns true if at least one of the given names was not already present.
    */
   public boolean addDeviceNames(Collection<OrgDeviceName> orgDeviceNames) {
      return this.getOrgDeviceNames().addAll(orgDeviceNames);
   }

   public boolean addDeviceName(String name, DeviceType type, String description) {
      // Builds the device name with a back-reference to this organization; returns false when the
      // set already holds an equal entry.
      OrgDeviceName orgDeviceName = new OrgDeviceName();
      orgDeviceName.setType(type);
      orgDeviceName.setName(name);
      orgDeviceName.setDescription(description);
      orgDeviceName.setOrganization(this);
      return this.getOrgDeviceNames().add(orgDeviceName);
   }

   public boolean addDeviceName(StandardDeviceName stdDeviceName) {
      // The standard name and this organization are both passed to the OrgDeviceName constructor;
      // the return value reports whether the set changed.
      OrgDeviceName orgDeviceName = new OrgDeviceName(stdDeviceName, this);
      return this.getOrgDeviceNames().add(orgDeviceName);
   }

   public boolean addDeviceName(OrgDeviceName orgDeviceName) {
      return this.getOrgDeviceNames().add(orgDeviceName);
   }

   public boolean hasDeviceName(DeviceName deviceName) {
      // Accepts any DeviceName; the result depends on how the set's equals or compareTo treats it
      // against the stored OrgDeviceName entries.
      return this.getOrgDeviceNames().contains(deviceName);
   }

   public Collection<CustomAttributeCategory> getCustomAttributeCategories() {
      if (this.customAttributeCategories == null) {
         // While this default TreeSet is in place, contains uses compareTo, which is what the
         // name-only probe objects in hasCategory and addCustomAttributeCategory are matched by.
         this.customAttributeCategories = new TreeSet();
      }

      return this.customAttributeCategories;
   }

   /**
    * Scans each category's attributes in turn and returns the first attribute with that id, or
    * null once all categories are exhausted.
    */
   public Attribute getCustomAttribute(long customAttributeId) {
      Iterator iterator = this.getCustomAttributeCategories().iterator();

      while(iterator.hasNext()) {
         CustomAttributeCategory cat = (CustomAttributeCategory)iterator.next();
         Iterator attributeIterator = cat.getAttributes().iterator();

         while(attributeIterator.hasNext()) {
            Attribute customAttribute = (Attribute)attributeIterator.next();
            if(customAttribute.getId() == customAttributeId) {
               return customAttribute;
            }
         }
      }

      return null;
   }

   public void setCustomAttributeCategories(Collection<CustomAttributeCategory> customAttributeCateogries) {
      this.customAttributeCategories = customAttributeCateogries;
   }

   public boolean hasCategory(String category) {
      boolean result = false;
      if(category != null) {
         // A throwaway category carrying only the name serves as the lookup key; a null name gives
         // false without touching the collection.
         CustomAttributeCategory customCategory = new CustomAttributeCategoryImpl();
         customCategory.setName(category);
         result = this.getCustomAttributeCategories().contains(customCategory);
      }

      return result;
   }

   public CustomAttributeCategory findCategory(String categoryName) {
      CustomAttributeCategory customCategory = null;
      Iterator iterator = this.getCustomAttributeCategories().iterator();

      while(iterator.hasNext()) {
         CustomAttributeCategory customCat = (CustomAttributeCategory)iterator.next();
         // Case-insensitive, unlike hasCategory, which goes through contains; the first match
         // wins, and a null categoryName matches nothing, so the result is null.
         if(customCat.getName().equalsIgnoreCase(categoryName)) {
            customCategory = customCat;
            break;
         }
      }

      return customCategory;
   }

   public void addCustomAttributeCategory(String category) {
      CustomAttributeCategory customCategory = new CustomAttributeCategoryImpl();
      customCategory.setName(category);
      // Repeated calls with a name already reported as contained leave a single entry.
      if(!this.getCustomAttributeCategories().contains(customCategory)) {
         this.getCustomAttributeCategories().add(customCategory);
      }

   }

   public void setCustomFields(SortedSet<CustomField> customFields1) {
      this.customFields = customFields1;
   }

   public SortedSet<CustomField> getCustomFields() {
      if(this.customFields == null) {
         this.customFields = new TreeSet();
      }

      return this.customFields;
   }

   public SortedSet<CustomField> getSearchableCustomFields() {
      // A new set on each call, so leaving out PASSWORD fields here does not remove them from the
      // organization's own fields.
      TreeSet searchableFields = new TreeSet();
      Iterator iterator = this.getCustomFields().iterator();

      while(iterator.hasNext()) {
         CustomField field = (CustomField)iterator.next();
         if(!field.getEnumType().equals(CustomType.PASSWORD)) {
            searchableFields.add(field);
         }
      }

      return searchableFields;
   }

   public CustomField getCustomField(long customFieldID) {
      Iterator iterator = this.getCustomFields().iterator();

      CustomField customField;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         customField = (CustomField)iterator.next();
      } while(customField.getId() != customFieldID);

      return customField;
   }

   /**
    * Name matching ignores case, while the id overload compares exactly.
    */
   public CustomField getCustomField(String customFieldName) {
      Iterator iterator = this.getCustomFields().iterator();

      CustomField customField;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         customField = (CustomField)iterator.next();
      } while(!customField.getName().equalsIgnoreCase(customFieldName));

      return customField;
   }

   public void addCustomField(CustomField customField1) {
      // Null fields and null collections are ignored by these add and remove methods rather than
      // inserted or thrown on.
      if(customField1 != null) {
         this.getCustomFields().add(customField1);
      }

   }

   public void addCustomFields(Collection<CustomField> customFields) {
      if(customFields != null) {
         this.getCustomFields().addAll(customFields);
      }

   }

   public void removeCustomField(CustomField customField) {
      if(customField != null) {
         this.getCustomFields().remove(customField);
      }

   }

   public void removeCustomFields(Collection<CustomField> customFields) {
      if(customFields != null) {
         this.getCustomFields().removeAll(customFields);
      }

   }

   public Collection<Attribute> getAllCustomAttributes() {
      // Attributes from all categories go into one TreeSet, so two attributes that compare equal
      // collapse to a single entry.
      Collection result = new TreeSet();
      Iterator iterator = this.getCustomAttributeCategories().iterator();

      while(iterator.hasNext()) {
         CustomAttributeCategory cat = (CustomAttributeCategory)iterator.next();
         result.addAll(cat.getAttributes());
      }

      return result;
   }

   public Collection<EventDomain> getEventDomains() {
      if(this.eventDomains == null) {
         this.eventDomains = new TreeSet();
      }

      return this.eventDomains;
   }

   public void setEventDomains(Collection<EventDomain> eventDomains) {
      this.eventDomains = eventDomains;
   }

   public void removeEventDomains(Collection<EventDomain> eventDomains) {
      if(eventDomains != null) {
         this.getEventDomains().removeAll(eventDomains);
      }

   }

   /**
    * True as soon as one domain reports isNew; an empty collection gives false.
    */
   public boolean hasNewEventDomains() {
      Iterator iterator = this.getEventDomains().iterator();

      EventDomain domain;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         domain = (EventDomain)iterator.next();
      } while(!domain.isNew());

      return true;
   }

   public void removeEventDomain(EventDomain eventDomain) {
      // Unlike addEventDomain and removeEventDomains, a null argument here throws rather than
      // being ignored.
      if(eventDomain == null) {
         throw new TelviRoCouldNotRemoveException("Can\'t remove a NULL Event Domain from the Organization");
      } else {
         this.getEventDomains().remove(eventDomain);
      }
   }

   /**
    * The id string is parsed on each step of the scan. A non-numeric id throws
    * NumberFormatException once at least one domain exists, while an empty collection returns null
    * without parsing.
    */
   public EventDomain getEventDomain(String eventDomainId) {
      Iterator iterator = this.getEventDomains().iterator();

      EventDomain domain;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         domain = (EventDomain)iterator.next();
      } while(domain.getId() != Long.parseLong(eventDomainId));

      return domain;
   }

   /**
    * Exact, case-sensitive name match; the first match in the collection's iteration order wins.
    */
   public EventDomain getEventDomainByName(String eventDomainName) {
      Iterator iterator = this.getEventDomains().iterator();

      EventDomain domain;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         domain = (EventDomain)iterator.next();
      } while(!domain.getName().equals(eventDomainName));

      return domain;
   }

   public void addEventDomain(EventDomain eventDomain) {
      if(eventDomain != null) {
         this.getEventDomains().add(eventDomain);
      }

   }

   public Collection<SubscriptionDomain> getAllSubscriptionDomains() {
      // Subscription domains from every event domain are merged into one sorted set, so any that
      // compare equal across domains appear once.
      Collection subscriptionDomains = new TreeSet();
      Iterator iterator = this.getEventDomains().iterator();

      while(iterator.hasNext()) {
         EventDomain domain = (EventDomain)iterator.next();
         subscriptionDomains.addAll(domain.getSubscriptionDomains());
      }

      return subscriptionDomains;
   }

   /**
    * Ids arrive as strings and are compared with Long.toString of each id, so "7" matches id 7 but
    * "07" does not. Matches are collected first and removed afterward, so the set is not changed
    * while it is being iterated.
    */
   public void removeOrgDeviceNames(Collection<String> ids) {
      Collection candidates = new HashSet();
      Iterator iterator = this.getOrgDeviceNames().iterator();

      while(iterator.hasNext()) {
         OrgDeviceName name = (OrgDeviceName)iterator.next();
         if(ids.contains(Long.toString(name.getId()))) {
            candidates.add(name);
         }
      }

      this.getOrgDeviceNames().removeAll(candidates);
   }

   /**
    * True when at least one configured entry reports hasLDAP; no list or an empty list gives
    * false.
    */
   public boolean hasLDAPServer() {
      if(this.getLdaps() == null) {
         return false;
      }

      Iterator iterator = this.getLdaps().iterator();

      OrgLDAP ldap;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         ldap = (OrgLDAP)iterator.next();
      } while(!ldap.hasLDAP());

      return true;
   }

   public List<OrgLDAP> getLdaps() {
      return this.ldaps;
   }

   public void setLdaps(List<OrgLDAP> ldaps) {
      this.ldaps = ldaps;
   }

   // the last network error is rethrown only when every configured server failed with one
   public boolean validateLDAP(String name, String passwd) {
      TelviRoNetworkException thrown = null;
      int failedAttempts = 0;
      if(this.getLdaps() == null) {
         return false;
      }

      Iterator iterator = this.getLdaps().iterator();

      while(iterator.hasNext()) {
         OrgLDAP ldap = (OrgLDAP)iterator.next();

         try {
            // The organization's own name is passed as the first argument to each server check;
            // the first server that accepts the credentials ends the loop with true.
            if(ldap.validateLDAP(this.getName(), name, passwd)) {
               return true;
            }
         } catch (TelviRoNetworkException e) {
            // A network failure on one server does not stop the loop; the next server is still
            // tried.
            ++failedAttempts;
            thrown = e;
         }
      }

      // Example with three servers: two throw and one returns false, so failedAttempts is 2, below
      // 3, and the method returns false; if all three throw, the third exception is rethrown.
      if(this.getLdaps() != null && this.getLdaps().size() > 0 && failedAttempts >= this.getLdaps().size() && thrown != null) {
         throw thrown;
      } else {
         return false;
      }
   }

   public OrgPasswordPolicy getPasswordPolicy() {
      // Creates a default OrgPasswordPolicyImpl on first read, so hasPasswordPolicy returns true
      // after any call here.
      if(this.passwordPolicy == null) {
         this.passwordPolicy = new OrgPasswordPolicyImpl();
      }

      return this.passwordPolicy;
   }

   public void setPasswordPolicy(OrgPasswordPolicy passwordPolicy) {
      this.passwordPolicy = passwordPolicy;
   }

   public boolean hasPasswordPolicy() {
      return this.passwordPolicy != null;
   }

   public Set<CustomPage> getCustomPages() {
      // Lazily creates a HashSet, so custom pages depend on hashCode and equals.
      if (null == this.customPages) {
         this.customPages = new HashSet();
      }

      return this.customPages;
   }

   public void setCustomPages(Set<CustomPage> customPages) {
      this.customPages = customPages;
   }

   public Set<OrgQuota> getOrgQuotas() {
      // The empty set returned while the field is null is not stored, so adding to or removing
      // from it has no lasting effect.
      return this.orgQuotas == null?new HashSet():this.orgQuotas;
   }

   public void setOrgQuotas(Set<OrgQuota> orgQuotas) {
      this.orgQuotas = orgQuotas;
   }

   public boolean isAuditEnabled() {
      return this.auditEnabled;
   }

   public void setAuditEnabled(boolean auditEnabled) {
      this.auditEnabled = auditEnabled;
   }

   public Collection<Long> getClusters() {
      // Collects the id of each entry's referenced cluster into a list in HashSet iteration order;
      // two entries pointing at the same cluster both contribute their id.
      if(this.orgClusters == null) {
         this.orgClusters = new HashSet();
      }

      ArrayList clusterIds = new ArrayList();
      Iterator iterator = this.orgClusters.iterator();

      while(iterator.hasNext()) {
         OrgCluster orgCluster = (OrgCluster)iterator.next();
         clusterIds.add(orgCluster.getCluster().getId());
      }

      return clusterIds;
   }

   /**
    * Every quota whose type string matches ignoring case is raised by one. With no quotas stored,
    * the loop runs over a throwaway empty set and nothing changes. Example: a matching quota
    * holding 4 becomes 5.
    */
   public void increaseQuota(String type) {
      Iterator iterator = this.getOrgQuotas().iterator();

      while(iterator.hasNext()) {
         OrgQuota orgQuota = (OrgQuota)iterator.next();
         if(orgQuota.getQuotaType().toString().equalsIgnoreCase(type)) {
            int value = orgQuota.getQuotaValue().intValue();
            ++value;
            orgQuota.setQuotaValue(Integer.valueOf(value));
         }
      }

   }

   /**
    * Same matching as increaseQuota, lowering by one. No lower bound is applied, so 0 becomes -1,
    * which isSetQuotaValues counts as set.
    */
   public void decreaseQuota(String type) {
      Iterator iterator = this.getOrgQuotas().iterator();

      while(iterator.hasNext()) {
         OrgQuota orgQuota = (OrgQuota)iterator.next();
         if(orgQuota.getQuotaType().toString().equalsIgnoreCase(type)) {
            int value = orgQuota.getQuotaValue().intValue();
            --value;
            orgQuota.setQuotaValue(Integer.valueOf(value));
         }
      }

   }

   public SortedSet<OrgQuota> getWebOrgQuotas() {
      // With no stored quotas, four zero-valued placeholders are returned for MAX_GROUPS,
      // MAX_USERS and the two voice-line minimums; they are not added to the organization.
      // Otherwise the stored quotas are copied into a sorted set, so changes to the returned set
      // do not reach orgQuotas, though the OrgQuota objects themselves are shared.
      if(this.getOrgQuotas().isEmpty()) {
         SortedSet<OrgQuota> results = new TreeSet<OrgQuota>();
         results.add(new OrgQuota(QuotaType.MAX_GROUPS.toString(), Integer.valueOf(0)));
         results.add(new OrgQuota(QuotaType.MAX_USERS.toString(), Integer.valueOf(0)));
         results.add(new OrgQuota(QuotaType.MIN_VOICE_LINES_INBOUND.toString(), Integer.valueOf(0)));
         results.add(new OrgQuota(QuotaType.MIN_VOICE_LINES_OUTBOUND.toString(), Integer.valueOf(0)));
         return results;
      } else {
         TreeSet<OrgQuota> ts = new TreeSet<OrgQuota>(this.getOrgQuotas());
         return ts;
      }
   }

   public String getCallInNumber() {
      return this.callInNumber;
   }

   public void setCallInNumber(String callInNumber) {
      this.callInNumber = callInNumber;
   }

   /**
    * Matches with equals against quotaType.toString(), case-sensitive, unlike the ignore-case
    * match in increaseQuota and decreaseQuota.
    */
   public boolean hasQuota(QuotaType quotaType) {
      Iterator iterator = this.getOrgQuotas().iterator();

      OrgQuota orgQuota;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         orgQuota = (OrgQuota)iterator.next();
      } while(!orgQuota.getQuotaType().equals(quotaType.toString()));

      return true;
   }

   public void removeOrgQuota(OrgQuota orgQuota) {
      this.getOrgQuotas().remove(orgQuota);
   }

   public void addOrgQuota(OrgQuota orgQuota) {
      // Assigns the field before adding, because getOrgQuotas would otherwise hand back a
      // discarded empty set and the quota would be lost.
      if(this.orgQuotas == null) {
         this.orgQuotas = new HashSet();
      }

      this.getOrgQuotas().add(orgQuota);
   }

   /**
    * Exact, case-sensitive name match; the first entry in sorted order wins, and null means none.
    */
   public OrgLanguage getLanguageByName(String name) {
      Iterator iterator = this.getOrgLanguages().iterator();

      OrgLanguage ol;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         ol = (OrgLanguage)iterator.next();
      } while(!ol.getName().equals(name));

      return ol;
   }

   public OrgTimeZone getTimeZoneByName(String name) {
      Iterator iterator = this.getOrgTimeZones().iterator();

      OrgTimeZone ot;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         ot = (OrgTimeZone)iterator.next();
      } while(!ot.getName().equals(name));

      return ot;
   }

   /**
    * Uses the same exact match as hasQuota and returns the first matching quota or null; with no
    * quotas stored it scans a throwaway empty set.
    */
   public OrgQuota getQuota(QuotaType quotaType) {
      Iterator iterator = this.getOrgQuotas().iterator();

      OrgQuota orgQuota;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         orgQuota = (OrgQuota)iterator.next();
      } while(!orgQuota.getQuotaType().equals(quotaType.toString()));

      return orgQuota;
   }

   /**
    * True when any quota value is positive or exactly -1. Example: values {0, -1} give true, {0,
    * -2} give false, and no quotas at all give false.
    */
   public boolean isSetQuotaValues() {
      if(this.getOrgQuotas().isEmpty()) {
         return false;
      } else {
         Iterator iterator = this.getOrgQuotas().iterator();

         OrgQuota oq;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            oq = (OrgQuota)iterator.next();
         } while(oq.getQuotaValue().intValue() <= 0 && oq.getQuotaValue().intValue() != -1);

         return true;
      }
   }

}
