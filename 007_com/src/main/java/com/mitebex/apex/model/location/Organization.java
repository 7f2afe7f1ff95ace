/*
 * Holds one organization's identity, status flags and owned collections, such as sites, countries,
 * languages, time zones, clusters, roles, admin groups, holidays, device types and names, custom
 * attributes and fields, event domains, pages and quotas, along with its LDAP link and password
 * policy. Most collection getters create an empty set on first access, so the add, remove and find
 * helpers that go through them do not meet null. Roles, admin groups and user-level providers are
 * different: their getters can return null, and a synchronized ensure helper fills them before any
 * add, remove or contains. Lookups scan linearly and return the first match or null. Ordering and
 * equates both use name, then status.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.Role;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.attributes.CustomAttributeCategoryImpl;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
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

/**
 * The organization domain object.
 */
@SuppressWarnings("serial")
public class Organization extends TelviRoAuditableModelObject implements Comparable {

	/**
	 * Zero until assigned; isNew treats the default 0 as the unsaved state.
	 */
	private long id;

	/**
	 * Starts as an empty string rather than null, so compareTo and registerMyEquates work on a
	 * freshly built instance.
	 */
	private String name = "";

	private String description;

	private String available = "";

	private String callInNumber;

	/** The sub-domain that replaces "www" in the URLs sent for this company. */
	private String hostnamePrefix;

	/** The id of the company in the customer configuration service. */
	private java.util.UUID customerId;

	/**
	 * Only stored and returned here; nothing in this class compares it with DEFAULT_ORG_ID.
	 */
	private boolean defaultCompany = false;

	/**
	 * Auditing is on unless switched off through setAuditEnabled.
	 */
	private boolean auditEnabled = true;

	private boolean singleSignOnAllowed = false;

	/**
	 * Starts as ASSIGNED rather than null, so compareTo can fall through to status comparison on
	 * fresh instances without a NullPointerException.
	 */
	private OrganizationStatus status = OrganizationStatus.ASSIGNED;

	/**
	 * Kept in Site order and created on first getSites call; getSite scans it in that order.
	 */
	private SortedSet<Site> sites;

	private SortedSet<Country> countries;

	private SortedSet<OrgLanguage> orgLanguages;

	private SortedSet<OrgTimeZone> orgTimeZones;

	/**
	 * A hash set, unlike most collections here, so iteration order is not defined; getClusters
	 * maps each entry to its cluster id.
	 */
	private Set<OrgCluster> orgClusters;

	/**
	 * Stays null until setFunctions or ensureFunctionsInitialized runs, so getFunctions itself can
	 * return null.
	 */
	private Set<Role> functions;

	/**
	 * Same lifecycle as functions: null until setAdminGroups or ensureAdminGroupsInitialized.
	 */
	private Set<AdministrativeGroup> adminGroups;

	/**
	 * Sorted by OrgHoliday ordering; both addHoliday overloads check membership before adding.
	 */
	private SortedSet<OrgHoliday> holidays;

	/**
	 * Filled from DeviceType constants, either directly or by name through DeviceType.valueOf.
	 */
	private SortedSet<DeviceType> validDeviceTypes;

    /**
     * The lazy getters create a TreeSet, so OrgDeviceName elements must be comparable; the setter
     * accepts any Set.
     */
    private Set<OrgDeviceName> orgDeviceNames;

    /**
     * Null until setUserLevelProviders or ensureUserLevelProvidersInitialized.
     */
    private Set<OrgUserServiceProvider> userLevelProviders;

	/**
	 * Created as a TreeSet; hasCategory and addCustomAttributeCategory probe it with a category
	 * that has only its name set, so membership depends on how categories compare.
	 */
	private Collection<CustomAttributeCategory> customAttributeCategories;

    /**
     * Sorted custom fields; getSearchableCustomFields returns a filtered copy of it.
     */
    private SortedSet<CustomField> customFields;

    /**
     * Created lazily as a TreeSet; getAllSubscriptionDomains gathers from each element.
     */
    private Collection<EventDomain> eventDomains;

    private Set<CustomPage> customPages;

    /**
     * May stay null; hasLDAPServer and validateLDAP both check for that before use.
     */
    private OrgLDAP ldap;

    /**
     * Created as an OrgPasswordPolicyImpl on the first getPasswordPolicy call.
     */
    private OrgPasswordPolicy passwordPolicy;

    /**
     * Stays null until setOrgQuotas or addOrgQuota assigns it; getOrgQuotas does not store the
     * empty set it returns.
     */
    private Set<OrgQuota> orgQuotas;

    /** Id of the default organization, the one created at installation. */
    public static final long DEFAULT_ORG_ID = 1L;

    /**
     * Limit passed to checkLength by setName.
     */
    private static final int MAX_NAME_LENGTH = 255;
    /**
     * Limit passed to checkLength by setDescription.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 255;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // The check runs before the assignment, so if checkLength rejects the value by throwing,
        // the previous description stays.
        checkLength("", description, null, MAX_DESCRIPTION_LENGTH);
        this.description = description;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Checked before assignment, so a rejected name leaves the previous name, which also
        // drives ordering and equates.
        checkLength("", name, null, MAX_NAME_LENGTH);
        this.name = name;
    }

    public SortedSet<Site> getSites() {
        // Creation goes through setSites, so the field and any setter logic see the same new set.
        if (this.sites == null) {
            this.setSites(new TreeSet<Site>());
        }
        return this.sites;
    }

    /**
     * Linear scan by id; returns the first site whose id matches, or null when none does,
     * including when the set is empty.
     */
    public Site getSite(long siteId) {
        for (Site s: getSites()) {
            if (s.getId() == siteId) {
                return s;
            }
        }
        return null;
    }

    public void setSites(SortedSet<Site> sites) {
        this.sites = sites;
    }

    public void addSite(Site site) {
        // The TreeSet ignores a site that compares equal to one already present.
        getSites().add(site);
    }

    public OrganizationStatus getStatus() {
        return status;
    }

    public void setStatus(OrganizationStatus status) {
        this.status = status;
        if(this.getStatus()==null||this.getStatus().equals(OrganizationStatus.ACTIVE)) {
            setAvailable("");
        }else{
            setAvailable("");
        }
    }

    public String getAvailable() {
        return available;
    }

    public void setAvailable(String available) {
        this.available = available;
    }

    public boolean isDefaultCompany() {
        return defaultCompany;
    }

    public void setDefaultCompany(boolean defaultCompany) {
        this.defaultCompany = defaultCompany;
    }

    /**
     * A null status yields false here and in the other status checks below instead of a
     * NullPointerException.
     */
    public boolean isActive() {
        return (getStatus() != null && getStatus().isActive()) ? true : false;
    }

    public boolean isAssigned() {
        return (getStatus() != null && getStatus().isAssigned()) ? true : false;
    }

    public boolean isMaintenace() {
        return (getStatus() != null && getStatus().isMaintenace()) ? true : false;
    }

    public boolean isTerminated() {
        return (getStatus() != null && getStatus().isTerminated()) ? true : false;
    }

    public boolean isTest() {
        return (getStatus() != null && getStatus().isTest()) ? true : false;
    }

    /**
     * Only an id of exactly 0 counts as new; any other value, negative ones included, counts as
     * existing.
     */
    public boolean isNew() {
        return (getId() == 0) ? true : false;
    }

    public boolean isSingleSignOnAllowed() {
        return singleSignOnAllowed;
    }

    public void setSingleSignOnAllowed(boolean singleSignOnAllowed) {
        this.singleSignOnAllowed = singleSignOnAllowed;
    }

    public SortedSet<Country> getCountries() {
        if (countries == null) {
            countries = new TreeSet<Country>();
        }
        return countries;
    }

    public void setCountries(SortedSet<Country> countries) {
        this.countries = countries;
    }

    public void removeCountry(Country country) {
        // Works on the lazily created set, so removing from an organization with no countries is a
        // no-op.
        getCountries().remove(country);
    }

    public void addCountry(Country country) {
        getCountries().add(country);
    }

    public boolean hasCountries() {
        return isEmptyCollection(getCountries());
    }

    public boolean hasCountry(Country country) {
        ensureValidParameter(country);
        if (getCountries() == null) {
            return false;
        }
        return getCountries().contains(country);
    }

    public SortedSet<OrgLanguage> getOrgLanguages() {
        if (orgLanguages == null) {
            orgLanguages = new TreeSet<OrgLanguage>();
        }
        return orgLanguages;
    }

    /**
     * First language with the given id, or null; the getter guarantees a non-null set to scan.
     */
    public OrgLanguage getOrgLanguage(long orgLanguageId) {
        for (OrgLanguage ol: getOrgLanguages()) {
            if (ol.getId() == orgLanguageId) {
                return ol;
            }
        }
        return null;
    }

    public void setOrgLanguages(SortedSet<OrgLanguage> orgLanguages) {
        this.orgLanguages = orgLanguages;
    }

    public void removeOrgLanguage(OrgLanguage orgLanguage) {
        getOrgLanguages().remove(orgLanguage);
    }

    public void addOrgLanguage(OrgLanguage orgLanguage) {
        getOrgLanguages().add(orgLanguage);
    }

    public boolean hasOrgLanguages() {
        return isEmptyCollection(getOrgLanguages());
    }

    public boolean hasOrgLanguage(OrgLanguage orgLanguage) {
        ensureValidParameter(orgLanguage);

        if (getOrgLanguages() == null) {
            return false;
        }

        return getOrgLanguages().contains(orgLanguage);
    }

    public SortedSet<OrgTimeZone> getOrgTimeZones() {
        if (orgTimeZones == null) {
            orgTimeZones = new TreeSet<OrgTimeZone>();
        }
        return orgTimeZones;
    }

    public Set<OrgCluster> getOrgClusters() {
        if (orgClusters == null) {
            // Hash-based, so OrgCluster equals and hashCode decide duplicates here.
            orgClusters = new  HashSet<OrgCluster>();
        }
        return orgClusters;
    }

    public void setOrgClusters(Set<OrgCluster> orgClusters) {
        this.orgClusters = orgClusters;
    }

    /**
     * Linear scan by id; null when nothing matches.
     */
    public OrgTimeZone getOrgTimeZone(long orgTimeZoneId) {
        for (OrgTimeZone otz: getOrgTimeZones()) {
            if (otz.getId() == orgTimeZoneId) {
                return otz;
            }
        }
        return null;
    }

    /**
     * Calls equals on each entry's own time zone, so an entry whose time zone is null throws a
     * NullPointerException before any later entry is checked.
     */
    public OrgTimeZone getOrgTimeZone(final TimeZone timeZone) {
        for (OrgTimeZone otz: getOrgTimeZones()) {
            if (otz.getTimeZone().equals(timeZone)) {
                return otz;
            }
        }
        return null;
    }

    public void setOrgTimeZones(SortedSet<OrgTimeZone> orgTimeZones) {
        this.orgTimeZones = orgTimeZones;
    }

    public void removeOrgTimeZones(OrgTimeZone orgTimeZone) {
        getOrgTimeZones().remove(orgTimeZone);
    }

    public void removeOrgClusters(OrgCluster orgCluster) {
        getOrgClusters().remove(orgCluster);
    }

    public void addOrgTimeZones(OrgTimeZone orgTimeZone) {
        getOrgTimeZones().add(orgTimeZone);
    }

    public void addOrgClusters(OrgCluster orgCluster) {
        getOrgClusters().add(orgCluster);
    }

    public boolean hasOrgTimeZones() {
        return isEmptyCollection(getOrgTimeZones());
    }

    public boolean hasOrgTimeZone(OrgTimeZone orgTimeZone) {
        ensureValidParameter(orgTimeZone);

        if (getOrgTimeZones() == null) {
            return false;
        }

        return getOrgTimeZones().contains(orgTimeZone);
    }

    /**
     * Returns the raw field, which can be null; callers outside the add, remove and has helpers
     * must check for that.
     */
    public Set<Role> getFunctions() {
        return functions;
    }

    public void setFunctions(Set<Role> functions) {
        this.functions = functions;
    }

    public void addFunction(Role role) {
        // Ensures the set exists, because getFunctions does not create it.
        ensureFunctionsInitialized();
        getFunctions().add(role);
    }

    public void removeFunction(Role role) {
        ensureFunctionsInitialized();
        getFunctions().remove(role);
    }

    /**
     * Forces initialization, so the first call on an organization with no roles leaves an empty
     * set behind and returns false.
     */
    public boolean hasFunction(Role role) {
        ensureFunctionsInitialized();
        return getFunctions().contains(role);
    }

    /**
     * Does not initialize the set; returns null when it is null or when no role name matches
     * exactly, case-sensitively.
     */
    public Role getFunctionByName(String name) {
        Set<Role> functions = getFunctions();
        if (functions == null) {
            return null;
        }

        for (Role functsions: functions) {
            // A role whose name is null throws a NullPointerException here.
            if (functsions.getName().equals(name)) {
                return functsions;
            }
        }
        return null;
    }

    /**
     * Synchronized on this organization so two threads cannot both see null and each install a
     * set; the later add or remove runs outside this lock.
     */
    private synchronized void ensureFunctionsInitialized() {
        if (getFunctions() == null) {
            setFunctions(new HashSet<Role>());
        }
    }

	/**
	 * Returns the raw field, which can be null.
	 */
	public Set<AdministrativeGroup> getAdminGroups() {
	    return adminGroups;
	}

	public void setAdminGroups(Set<AdministrativeGroup> adminGroups) {
	    this.adminGroups = adminGroups;
	}

	public void addAdminGroup(AdministrativeGroup administrativeGroup) {
	    // Ensures the set exists, because getAdminGroups does not create it.
	    ensureAdminGroupsInitialized();
	    getAdminGroups().add(administrativeGroup);
	}

	public void removeAdminGroup(AdministrativeGroup administrativeGroup) {
	    ensureAdminGroupsInitialized();
	    getAdminGroups().remove(administrativeGroup);
	}

	public boolean hasAdminGroup(AdministrativeGroup administrativeGroup) {
	    // Has the side effect of installing an empty set on first use.
	    ensureAdminGroupsInitialized();
	    return getAdminGroups().contains(administrativeGroup);
    }

	/**
	 * Same locking pattern as ensureFunctionsInitialized, guarding only the null check and
	 * creation.
	 */
	private synchronized void ensureAdminGroupsInitialized() {
	    if (getAdminGroups() == null) {
	        setAdminGroups(new HashSet<AdministrativeGroup>());
	    }
	}

    /**
     * Looks up an AdministrativeGroup, not a Role, by exact, case-sensitive name; null when the
     * set is null or nothing matches.
     */
    public AdministrativeGroup getRoleByName(String name) {
        Set<AdministrativeGroup> adminGroups = getAdminGroups();
        if (adminGroups == null) {
            return null;
        }

        for (AdministrativeGroup roles: adminGroups) {
            if (roles.getName().equals(name)) {
                return roles;
            }
        }
        return null;
    }

    /**
     * Returns the raw field, which can be null.
     */
    public Set<OrgUserServiceProvider> getUserLevelProviders() {
		return userLevelProviders;
	}

	public void setUserLevelProviders(Set<OrgUserServiceProvider> userLevelProviders) {
		this.userLevelProviders = userLevelProviders;
	}

	public void addUserLevelProvider(OrgUserServiceProvider role) {
        // Ensures the set exists first, because the getter does not create it.
        ensureUserLevelProvidersInitialized();
        getUserLevelProviders().add(role);
    }

    public void removeUserLevelProvider(OrgUserServiceProvider provider) {
        ensureUserLevelProvidersInitialized();
        getUserLevelProviders().remove(provider);
    }

    public boolean hasUserlevelprovider(OrgUserServiceProvider provider) {
        ensureUserLevelProvidersInitialized();
        return getUserLevelProviders().contains(provider);
    }

    /**
     * Synchronized for the same reason as the other ensure helpers.
     */
    private synchronized void ensureUserLevelProvidersInitialized() {
        if (getUserLevelProviders() == null) {
            setUserLevelProviders(new HashSet<OrgUserServiceProvider>());
        }
    }

    /**
     * Treats null and empty alike, both giving true.
     */
    private boolean isEmptyCollection(Collection collection) {
        if (collection == null || collection.isEmpty()) {
            return true;
        }
        return false;
    }

    public SortedSet<OrgHoliday> getHolidays() {
        if (holidays == null) {
            holidays = new TreeSet<OrgHoliday>();
        }
        return holidays;
    }

    /**
     * Linear scan by holiday id; null when none matches.
     */
    public OrgHoliday getHoliday(long holidayId) {
        for (OrgHoliday h: getHolidays()) {
            if (h.getId() == holidayId) {
                return h;
            }
        }
        return null;
    }

    public void setHolidays(SortedSet<OrgHoliday> holidays) {
        this.holidays = holidays;
    }

    public void addHoliday(OrgHoliday holiday) {
        // Membership is decided by the sorted set's ordering of OrgHoliday, so a holiday comparing
        // equal to an existing one is not added.
        if (!hasHoliday(holiday)) {
            getHolidays().add(holiday);
        }
    }

    public void addHoliday(Holiday holiday) {
        // Wraps the plain holiday first, so the duplicate check compares the new wrapper against
        // the stored OrgHoliday entries.
        OrgHoliday orgHoliday = new OrgHoliday(holiday);

        if (!hasHoliday(orgHoliday)) {
            getHolidays().add(orgHoliday);
        }
    }

    public void removeHoliday(Holiday holiday) {
        // Removes every entry whose country and name both match, such as two stored copies of the
        // same named holiday for one country; iterator removal avoids a
        // ConcurrentModificationException during the loop.
        for (Iterator<OrgHoliday> it = getHolidays().iterator(); it.hasNext();) {
            OrgHoliday h = it.next();
            // An entry with a null country or name throws a NullPointerException here.
            if (h.getCountry().equals(holiday.getCountry()) && h.getName().equals(holiday.getName())) {
                it.remove();
            }
        }
    }

    public void removeHoliday(OrgHoliday orgHoliday) {
        // Removes only the element that compares equal to the given OrgHoliday.
        getHolidays().remove(orgHoliday);
    }

    public boolean hasHoliday(OrgHoliday orgHoliday) {
        return getHolidays().contains(orgHoliday);
    }

    public void clearHolidays() {
        // Clears the stored set in place, so any caller holding the set from getHolidays sees it
        // empty.
        getHolidays().clear();
    }

    /**
     * Returns the {@link DeviceType}s valid for this organization, creating an empty set if none exists yet.
     *
     * @return A {@link SortedSet} of {@link DeviceType}s for this definition
     */
    public SortedSet<DeviceType> getValidDeviceTypes() {
        if (this.validDeviceTypes == null) {
            this.validDeviceTypes = new TreeSet<DeviceType>();
        }
        return this.validDeviceTypes;
    }

    /**
     * Reads through the lazy getter, so checking can create an empty device type set.
     */
    private boolean hasDeviceType(DeviceType deviceType) {
        return this.getValidDeviceTypes().contains(deviceType);
    }

    public boolean hasVoiceDeviceType() {
        return hasDeviceType(DeviceType.VOICE);
    }

    public void setValidDeviceTypes(SortedSet<DeviceType> validDeviceTypes) {
        this.validDeviceTypes = validDeviceTypes;
    }

    /**
     * An Organization isComplete if it has all of the following:
     *      + has at least one {@link OrgLanguage} object
     *      + has at least one {@link OrgTimeZone} object
     *      + is associated with at least one {@link Country}
     *
     * @return a boolean value that indicates whether or not this organization is complete
     */
    public boolean isComplete() {
        if (!hasCountries() && !hasOrgLanguages() && !hasOrgTimeZones()) {
            return true;
        }
        return false;
    }

    @Override
    public List<Object> registerMyEquates() {
        // Name and status are the values the inherited equates mechanism works from; compareTo
        // orders by the same two values.
        return createEquatesList(new Object[] { getName(), getStatus() });
    }

    @Override
    public int compareTo(Object obj) {
        // Casting throws ClassCastException for a non-Organization; "Acme" sorts before "Beta"
        // whatever the statuses, and only equal names fall through to status.
        int rc = getName().compareTo(((Organization) obj).getName());
        if (rc == 0) {
            // A null status on either side throws a NullPointerException when the names tie.
            rc = getStatus().compareTo(((Organization) obj).getStatus());
        }
        return rc;
    }

    public void addDeviceType(DeviceType deviceType) {
        getValidDeviceTypes().add(deviceType);
    }

    public void addDeviceType(String deviceType) {
        // Null or empty strings are skipped; any other string must name a DeviceType constant
        // exactly, or valueOf throws.
        if (!StringUtility.isEmptyString(deviceType)) {
            addDeviceType(DeviceType.valueOf(deviceType));
        }
    }

    public void addSelectedDeviceTypes(Collection<String> deviceTypes) {
        // Unlike addDeviceType(String), no empty check is done, and if one name fails in valueOf,
        // the types added before it stay added.
        for (String deviceType: deviceTypes) {
            getValidDeviceTypes().add(DeviceType.valueOf(deviceType));
        }
    }

    public void removeSelectedDeviceTypes(Collection<String> deviceTypes) {
        // Names are resolved with valueOf before removal, so an unknown name throws rather than
        // being ignored; earlier removals in the loop stay done.
        for (String deviceType: deviceTypes) {
            getValidDeviceTypes().remove(DeviceType.valueOf(deviceType));
        }
    }

    public void addDeviceTypes(Collection<DeviceType> deviceTypes) {
        // Adds all types into the sorted set; duplicates collapse.
        getValidDeviceTypes().addAll(deviceTypes);
    }

    /**
	 * Returns the organization Device Name with a particular name stored in the Organization object.
	 *
	 * @return The OrgDeviceName whose name matches 'name', or null if there is none.
	 */
	public OrgDeviceName getOrgDeviceName(String name) {
		// A null or empty name returns null without creating or scanning anything.
		if (!StringUtility.isEmptyString(name)) {
			if (orgDeviceNames == null) {
				// Initialization goes through the setter; the loop then reads the field directly.
				setOrgDeviceNames(new TreeSet<OrgDeviceName>());
			}

			for (OrgDeviceName orgDeviceName: orgDeviceNames) {
				// Exact, case-sensitive match on name; an entry with a null name throws here.
				if (orgDeviceName.getName().equals(name)) {
					return orgDeviceName;
				}
			}
		}
		return null;
	}

	/**
     * Returns the set of OrgDeviceNames for this Organization object.
	 *
     * @return A set of OrgDeviceName objects.
     */
	public Set<OrgDeviceName> getOrgDeviceNames() {
        if (this.orgDeviceNames == null) {
            setOrgDeviceNames(new TreeSet<OrgDeviceName>());
        }
		return orgDeviceNames;
	}

	/**
	 * Sets the organization Device names existing for this Organization.
	 *
	 * @param orgDeviceNames The Set of OrgDeviceNames
	 */
	public void setOrgDeviceNames(Set<OrgDeviceName> orgDeviceNames) {
	    this.orgDeviceNames = orgDeviceNames;
	}

    /**
     * Adds a number of device names to this Organization object.
     *
     * @param deviceNames A set of {@link OrgDeviceName}s
     * @return A boolean value indicating if the add operation was successful
     */
    public boolean addDeviceNames(Collection<OrgDeviceName> deviceNames) {
        // True when at least one name was new to the set.
        return getOrgDeviceNames().addAll(deviceNames);
    }

    public boolean addDeviceName(String name, DeviceType deviceType, String description) {
        // Builds a new entry and points it back at this organization; add returns false if an
        // equal entry already exists.
        OrgDeviceName orgDeviceName = new OrgDeviceName();
        orgDeviceName.setType(deviceType);
        orgDeviceName.setName(name);
        orgDeviceName.setDescription(description);
        orgDeviceName.setOrganization(this);
        return getOrgDeviceNames().add(orgDeviceName);
    }

    public boolean addDeviceName(StandardDeviceName standardDeviceName) {
        // The constructor takes the standard name and this organization as owner.
        OrgDeviceName orgName = new OrgDeviceName(standardDeviceName, this);
        return getOrgDeviceNames().add(orgName);
    }

    public boolean addDeviceName(OrgDeviceName orgDeviceName) {
        return getOrgDeviceNames().add(orgDeviceName);
    }

    public boolean hasDeviceName(DeviceName deviceName) {
        // Accepts any DeviceName, but matching follows the OrgDeviceName set's own comparison.
        return getOrgDeviceNames().contains(deviceName);
    }

	public Collection<CustomAttributeCategory> getCustomAttributeCategories() {
		if (customAttributeCategories == null) {
			customAttributeCategories = new TreeSet<CustomAttributeCategory>();
		}
		return customAttributeCategories;
	}

	/**
	 * Nested scan over each category's attributes; returns the first attribute with the id across
	 * all categories, or null.
	 */
	public Attribute getCustomAttribute(long customAttrId) {
		for (CustomAttributeCategory category: getCustomAttributeCategories()) {
			for (Attribute attr: category.getAttributes()) {
				if (attr.getId() == customAttrId) {
					return attr;
				}
			}
		}
		return null;
	}

	public void setCustomAttributeCategories(Collection<CustomAttributeCategory> customAttributeCategories) {
		this.customAttributeCategories = customAttributeCategories;
	}

	/**
	 * A null name gives false without touching the collection; findCategory compares names
	 * ignoring case, while this relies on the collection's own comparison.
	 */
	public boolean hasCategory(String categoryName) {
		boolean results = false;
		if (categoryName != null) {
			CustomAttributeCategory testCategory = new CustomAttributeCategoryImpl();
			testCategory.setName(categoryName);
			results = getCustomAttributeCategories().contains(testCategory);
		}
		return results;
	}

	public CustomAttributeCategory findCategory(String categoryName) {
		for (CustomAttributeCategory category: getCustomAttributeCategories()) {
			// equalsIgnoreCase(null) is false, so a null name finds nothing and yields null; a
			// category with a null name throws.
			if (category.getName().equalsIgnoreCase(categoryName)) {
				return category;
			}
		}
		return null;
	}

	public void addCustomAttributeCategory(String categoryName) {
		// Adds a fresh category holding only its name, and only when contains reports no equal
		// category.
		CustomAttributeCategory testCategory = new CustomAttributeCategoryImpl();
		testCategory.setName(categoryName);
		if (!getCustomAttributeCategories().contains(testCategory)) {
			getCustomAttributeCategories().add(testCategory);
		}
	}

    public void setCustomFields(SortedSet<CustomField> customFields) {
        this.customFields = customFields;
    }

	   public SortedSet<CustomField> getCustomFields() {
	        if (customFields == null) {
	            customFields = new TreeSet<CustomField>();
	        }
	        return customFields;
	    }

    /**
     * Returns the searchable CustomFields.
     * Password fields are left out.
     *
     * @return SortedSet of searchable CustomFields
     */
	   public SortedSet<CustomField> getSearchableCustomFields() {
	        // Builds a new set, so changes to the result do not touch the stored custom fields.
	        SortedSet<CustomField> result = new TreeSet<CustomField>();
	        for (CustomField cf: getCustomFields()) {
	            // A field whose enum type is null throws a NullPointerException here.
	            if (!cf.getEnumType().equals(CustomType.PASSWORD)) {
	                result.add(cf);
	            }
	        }
	        return result;
	    }

	    /**
	     * Linear scan by id; null when none matches.
	     */
	    public CustomField getCustomField(long customFieldId) {
	        for (CustomField cf : getCustomFields()) {
	            if (cf.getId() == customFieldId) {
	                return cf;
	            }
	        }
	        return null;
	    }

	    /**
	     * Case-insensitive name match; returns the first in sort order.
	     */
	    public CustomField getCustomField(String name) {
	        for (CustomField cf : getCustomFields()) {
	            if (cf.getName().equalsIgnoreCase(name)) {
	                return cf;
	            }
	        }
	        return null;
	    }

	    public void addCustomField(CustomField field) {
	        // Null fields are ignored rather than added to the sorted set.
	        if (field != null) {
	            getCustomFields().add(field);
	        }
	    }

	    public void addCustomFields(Collection<CustomField> customFields) {
	        // A null collection is ignored; otherwise all fields are merged, with duplicates
	        // collapsing.
	        if (customFields != null) {
	            getCustomFields().addAll(customFields);
	        }
	    }

	    public void removeCustomField(CustomField field) {
	        if (field != null) {
	            getCustomFields().remove(field);
	        }
	    }

	    public void removeCustomFields(Collection<CustomField> customFields) {
	        // A null collection is ignored.
	        if (customFields != null) {
	            getCustomFields().removeAll(customFields);
	        }
	    }

	    public Collection<Attribute> getAllCustomAttributes() {
	        // Attributes from all categories merge into one new TreeSet, so two that compare equal
	        // across categories appear once.
	        Collection<Attribute> allAttrs = new TreeSet<Attribute>();

	        for (CustomAttributeCategory category: getCustomAttributeCategories()) {
	            allAttrs.addAll(category.getAttributes());
	        }

	        return allAttrs;
	    }

		 public Collection<EventDomain> getEventDomains() {
			 if (eventDomains == null) {
				 eventDomains = new TreeSet<EventDomain>();
			 }

			 return eventDomains;
	    }

		 public void setEventDomains(Collection<EventDomain> eventDomains) {
			 this.eventDomains = eventDomains;
		 }

		 public void removeEventDomains(Collection<EventDomain> eventDomainsToDelete) {
		        if (eventDomainsToDelete != null) {
		        	getEventDomains().removeAll(eventDomainsToDelete);
		        }
		    }

		/**
		 * Returns true as soon as any domain reports isNew; false for an empty set.
		 */
		public boolean hasNewEventDomains() {
			for (EventDomain domain : getEventDomains()) {
				if (domain.isNew()) {
					return true;
				}
			}
			return false;
		}

	    /**
	     * Remove an event domain from this organization.
	     *
	     * @param confirmationEventDomain The event domain to be removed.
	     */
	    public void removeEventDomain(EventDomain confirmationEventDomain) {
	        // A null domain throws TelviRoCouldNotRemoveException with an empty message instead of
	        // being ignored.
	        if (confirmationEventDomain == null) {
	            throw new TelviRoCouldNotRemoveException("");
	        } else {
	                getEventDomains().remove(confirmationEventDomain);
	        }
	    }

	    /**
	     * Retrieve an event domain of this organization by its ID.
	     *
	     * @param id The ID of this event domain.
	     *
	     * @return The matching event domain, or null if there is none.
	     */
	    public EventDomain getEventDomain(String id) {
	    	// The id is parsed on every iteration: "42" matches a domain with id 42, non-numeric
	    	// text throws NumberFormatException, and with no domains a null id returns null
	    	// without parsing.
	    	for (EventDomain ed : getEventDomains()) {
	    		if (ed.getId() == Long.parseLong(id)) {
	            	return ed;
	            }
			}

	    	return null;
	    }

		/**
		 * Returns an event domain based on its name (domainName).
		 *
		 * @param domainName The name (value of domainName) of this event domain.
		 *
		 * @return EventDomain object if there is a match for domainName; otherwise, null if there is no match at all.
		 */
		public EventDomain getEventDomainByName(String domainName) {
			for (EventDomain eventDomain: getEventDomains()) {
				// Exact, case-sensitive match on the domain's name.
				if (eventDomain.getName().equals(domainName)) {
					return eventDomain;
				}
			}

			return null;
		}

	    /**
	     * Attach an event domain to this organization.
	     *
	     * @param confirmationEventDomain The event domain to be attached.
	     */
	    public void addEventDomain(EventDomain confirmationEventDomain) {
	        // Null domains are ignored, unlike removeEventDomain, which throws for null.
	        if (confirmationEventDomain != null) {
                getEventDomains().add(confirmationEventDomain);
	        }
	    }

		public Collection<SubscriptionDomain> getAllSubscriptionDomains() {
			// Gathers every domain's subscription domains into one new sorted set, so equal
			// entries appear once.
			Collection<SubscriptionDomain> allDomains = new TreeSet<SubscriptionDomain>();
			for (EventDomain domain : getEventDomains()) {
				allDomains.addAll(domain.getSubscriptionDomains());
			}
			return allDomains;
		}

        /**
         * Remove all OrgDeviceNames whose ID is included in the input 'ordDeviceNamesToRemove'
         *
         * @param ordDeviceNamesToRemove Collection of the IDs, as strings, of OrgDeviceName's to remove
         */
        public void removeOrgDeviceNames(Collection<String> ordDeviceNamesToRemove) {
            // Matches are collected first and removed afterwards, so the set is not changed while
            // it is being iterated.
            Collection<OrgDeviceName> toBeRemoved = new HashSet<OrgDeviceName>();

            for (OrgDeviceName deviceName: getOrgDeviceNames()) {
                // Ids are compared as decimal strings, so "042" does not match an id of 42.
                if (ordDeviceNamesToRemove.contains(Long.toString(deviceName.getId()))) {
                    toBeRemoved.add(deviceName);
                }
            }

            getOrgDeviceNames().removeAll(toBeRemoved);
        }

        public boolean hasLDAPServer() {
            // False when there is no OrgLDAP or when it reports no LDAP.
            return (getLdap() != null && getLdap().hasLDAP()) ? true : false;
        }

        public OrgLDAP getLdap() {
            return ldap;
        }

        public void setLdap(OrgLDAP ldap) {
            this.ldap = ldap;
        }

        public boolean validateLDAP(String username, String password) {
            // Passes this organization's name along with the credentials; without an OrgLDAP the
            // result is false.
            return ldap != null && ldap.validateLDAP(getName(), username, password);
        }

        public OrgPasswordPolicy getPasswordPolicy() {
            if (passwordPolicy == null) {
                // A default policy is created and kept, so later calls return the same object.
                passwordPolicy = new OrgPasswordPolicyImpl();
            }
            return passwordPolicy;
        }

        public void setPasswordPolicy(OrgPasswordPolicy passwordPolicy) {
            this.passwordPolicy = passwordPolicy;
        }

        public boolean hasPasswordPolicy() {
            // Reads the field directly, so it becomes true once getPasswordPolicy has been called.
            return (passwordPolicy != null) ? true : false;
        }

        public Set<CustomPage> getCustomPages() {
            // Created as a HashSet, so page order is not defined.
            if (customPages == null) {
	            customPages = new HashSet<CustomPage>();
	        }
	        return customPages;
        }

        public void setCustomPages(Set<CustomPage> customPages) {
            this.customPages = customPages;
        }

        public Set<OrgQuota> getOrgQuotas() {
            if (this.orgQuotas == null) {
                // With no stored quotas this returns a new empty set that is not kept, so adding
                // to it does not change this organization; addOrgQuota assigns the field itself
                // for that reason.
                return new HashSet<OrgQuota>();
            }
            return this.orgQuotas;
        }

        public void setOrgQuotas(Set<OrgQuota> orgQuotas) {
            this.orgQuotas = orgQuotas;
        }

	    public boolean isAuditEnabled() {
	    	return this.auditEnabled;
	    }

	    public void setAuditEnabled(boolean enable) {
	    	this.auditEnabled = enable;
	    }

	    public Collection<Long> getClusters() {
	    	 // Initializes the field directly, then maps each cluster link to its cluster id; the
	    	 // ArrayList keeps repeats if two links share one cluster.
	    	 if (this.orgClusters == null) {
	             this.orgClusters = new HashSet<OrgCluster>();
	         }
	    	 Collection<Long> results = new ArrayList<Long>();
	    	 for (OrgCluster orgCluster : this.orgClusters) {
				results.add(orgCluster.getCluster().getId());
			}
	    	 return results;
	    }

	    /**
	     * Increase a quota by one value.
	     *
	     * @param type QuotaType to increase
	     */
        public void increaseQuota(String type) {
            for (OrgQuota quota : getOrgQuotas()) {
                // Matches the type text ignoring case and changes every matching quota, so a value
                // of 5 becomes 6.
                if (quota.getQuotaType().toString().equalsIgnoreCase(type)) {
                    int value = quota.getQuotaValue();
                    value++;
                    quota.setQuotaValue(value);
                }
            }
        }

        /**
         * Decrease a quota by one value.
         *
         * @param type QuotaType to decrease
         */
        public void decreaseQuota(String type) {
            for (OrgQuota quota : getOrgQuotas()) {
                // Same matching as increaseQuota; no lower bound is applied, so 0 becomes -1.
                if (quota.getQuotaType().toString().equalsIgnoreCase(type)) {
                    int value = quota.getQuotaValue();
                    value--;
                    quota.setQuotaValue(value);
                }
            }
        }

        /**
         * Method to display in the web quotas that are not entered
         * @return SortedSet<OrgQuota>
         */
        public SortedSet<OrgQuota> getWebOrgQuotas() {
            // With no stored quotas, returns four placeholder quotas of value 0 for display; they
            // are not stored.
            if (getOrgQuotas().isEmpty()) {
                SortedSet<OrgQuota> webQuotas = new TreeSet<OrgQuota>();
                webQuotas.add(new OrgQuota(QuotaType.MAX_GROUPS.toString(), 0));
                webQuotas.add(new OrgQuota(QuotaType.MAX_USERS.toString(), 0));
                webQuotas.add(new OrgQuota(QuotaType.MIN_VOICE_LINES_INBOUND.toString(), 0));
                webQuotas.add(new OrgQuota(QuotaType.MIN_VOICE_LINES_OUTBOUND.toString(), 0));
                return webQuotas;
            } else {
                // A sorted copy, so changes to it do not touch the stored quotas.
                return new TreeSet<OrgQuota>(getOrgQuotas());
            }
        }

        public String getCallInNumber() {
            return callInNumber;
        }

        public void setCallInNumber(String callInNumber) {
            this.callInNumber = callInNumber;
        }

        public String getHostnamePrefix() {
            return hostnamePrefix;
        }

        public void setHostnamePrefix(String hostnamePrefix) {
            this.hostnamePrefix = hostnamePrefix;
        }

        public java.util.UUID getCustomerId() {
            return customerId;
        }

        public void setCustomerId(java.util.UUID customerId) {
            this.customerId = customerId;
        }

        public boolean hasQuota(QuotaType quotaType) {
            for (OrgQuota quota : getOrgQuotas()) {
                // Exact, case-sensitive comparison against the type's string form, unlike the
                // case-insensitive match in increaseQuota.
                if (quota.getQuotaType().equals(quotaType.toString())) {
                    return true;
                }
            }
            return false;
        }

        public void removeOrgQuota(OrgQuota orgQuota) {
            // Only affects a stored set; with no stored quotas the removal acts on a throwaway
            // empty set.
            getOrgQuotas().remove(orgQuota);
        }

        public void addOrgQuota(OrgQuota orgQuota) {
            // Assigned here because getOrgQuotas would otherwise hand back an unstored set and the
            // quota would be lost.
            if (this.orgQuotas == null) {
                this.orgQuotas = new HashSet<OrgQuota>();
            }
            getOrgQuotas().add(orgQuota);
        }

        /**
         * Exact, case-sensitive language name match; null when none matches.
         */
        public OrgLanguage getLanguageByName(String name) {
	        for (OrgLanguage lang : getOrgLanguages()) {
	            if (lang.getName().equals(name)) {
	                return lang;
	            }
	        }
	        return null;
	    }

	    /**
	     * Exact, case-sensitive time zone name match; null when none matches.
	     */
	    public OrgTimeZone getTimeZoneByName(String name) {
	        for (OrgTimeZone zone : getOrgTimeZones()) {
	            if (zone.getName().equals(name)) {
	                return zone;
	            }
	        }
	        return null;
	    }


        /**
         * Returns the first quota whose type string equals the given type's string form, or null.
         */
        public OrgQuota getQuota(QuotaType maxGroups) {
            for (OrgQuota oQuota : getOrgQuotas()) {
                if (oQuota.getQuotaType().equals(maxGroups.toString())) {
                    return oQuota;
                }
            }
            return null;
        }

	    /**
	     * True if any quota is positive or exactly -1; for example values 0 and -1 give true,
	     * while 0 and -2 give false, as does an empty set.
	     */
	    public boolean isSetQuotaValues() {
	        if (getOrgQuotas().isEmpty()) {
	            return false;
	        } else {
                for (OrgQuota oQuota : getOrgQuotas()) {
                    if (oQuota.getQuotaValue() > 0 || oQuota.getQuotaValue() == -1) {
                        return true;
                    }
                }
            }
            return false;
        }
}
