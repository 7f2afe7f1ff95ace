/*
 * Models one person as a notification recipient: the devices they own, their web and phone
 * credentials, their administrative groups, the people and coverages they supervise, their
 * vacation replacements, favourites, custom values and fast access numbers. Most collection
 * getters create an empty set or map on first use, so callers can add to them without a null
 * check. Permission questions are passed to the injected AccessService using this person's id,
 * while role questions are answered by scanning the administrative groups. Several relations are
 * kept on both sides, so removeAssociations, called when the person is marked deleted, first takes
 * this person off the other side of each relation and then clears its own collections.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.AdministrativeGroupPermission;
import com.mitebex.apex.access.Permission;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.exceptions.TelviRoCouldNotAddException;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.devices.DeviceSequenceComparator;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.OrgLDAP;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgPasswordPolicy;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.messaging.FastAccessScenario;
import com.mitebex.apex.model.messaging.FastAccessScenarioImpl;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.FavouriteCoverage;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacementImpl;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Spring's Configurable annotation lets instances made with new receive dependencies from the bean
 * definition named personImpl. hasPermission and updateAdministrativeGroups call getAccessService
 * directly, so they work only after the AccessService has been supplied, either that way or
 * through setAccessService.
 */
@Configurable("personImpl")
public class PersonImpl extends GroupableRecipientImpl implements Person {
	/**
	 * Orders persons case-insensitively by getDisplayName, which for PersonImpl reads "Last, First
	 * (target)". People are therefore sorted by last name, then first name, then target name. A
	 * null argument throws ClassCastException carrying a logged message, not a
	 * NullPointerException.
	 */
	public static class DefaultPersonComparator implements Comparator<Person> {
		public int compare(Person p1, Person p2) {
			if (p1 != null && p2 != null) {
				return p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());
			} else {
				throw new ClassCastException(new LogProxy(DefaultPersonComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}
		}
	}

	/**
	 * Case-insensitive ordering on target name alone. It has the same null handling as the
	 * display-name comparator.
	 */
	public static class PersonTargetNameComparator implements Comparator<Person> {
		public int compare(Person p1, Person p2) {
			if (p1 != null && p2 != null) {
				return p1.getTargetName().compareToIgnoreCase(p2.getTargetName());
			} else {
				throw new ClassCastException(new LogProxy(PersonTargetNameComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}
		}
	}

	/**
	 * Compares the names of the current sites case-sensitively. Both persons must have a current
	 * site, and setIsDeleted clears the site.
	 */
	public static class PersonSiteComparator implements Comparator<Person> {
		public int compare(Person p1, Person p2) {
			if (p1 != null && p2 != null) {
				return p1.getCurrentSite().getName().compareTo(p2.getCurrentSite().getName());
			} else {
				throw new ClassCastException(new LogProxy(PersonSiteComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}
		}
	}

	/**
	 * Compares the display names of the preferred time zones case-sensitively. For PersonImpl the
	 * preferred time zone falls back to the site's time zone when none is stored, so a person with
	 * neither cannot be compared.
	 */
	public static class PersonPreferredTimezoneComparator implements Comparator<Person> {
		public int compare(Person p1, Person p2) {
			if (p1 != null && p2 != null) {
				return p1.getPreferredTimezone().getTimeZone().getDisplayName().compareTo(p2.getPreferredTimezone().getTimeZone().getDisplayName());
			} else {
				throw new ClassCastException(new LogProxy(PersonPreferredTimezoneComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}
		}
	}

	/**
	 * The most favourite persons kept. addFavouritePerson trims the list back to this size, and
	 * addFavouritePersons truncates its input to it.
	 */
	private static int MAX_FAVOURITE_PERSONS = 20;

	/**
	 * The same cap for favourite coverages, used by addFavouriteCoverage and
	 * addFavouriteCoverages.
	 */
	private static int MAX_FAVOURITE_COVERAGES = 20;

	private String firstName;

	private String lastName;

	private String recordedName;

	private WebCredential webCredential;

	private PhoneCredential phoneCredential;

	private Site currentSite;

	private OrgLanguage preferredLanguage;

	private OrgTimeZone preferredTimezone;

	/**
	 * Starts as a HashSet. If it is later set to null, getOwnedDevices replaces it with a TreeSet,
	 * so iteration order then follows the devices' natural ordering instead of hashing.
	 */
	private Set<Device> ownedDevices = new HashSet<Device>();

	/**
	 * Left null until getAdministrativeGroups creates it on first access.
	 */
	private Set<AdministrativeGroup> adminGroups;

	private boolean authenticated = false;

	private boolean hasMobileAccess = false;

	/**
	 * New persons start ACTIVE; isActive and isNotifiable read from this status.
	 */
	private Status status = Status.ACTIVE;

	/**
	 * Replacements in which this person is the vacationer. removeVacationReplacements unlinks each
	 * one from its replacement person's target set.
	 */
	private Set<VacationReplacement> sourceVacationReplacements;

	/**
	 * Replacements in which this person stands in for someone else.
	 * removeTargetVacationReplacements unlinks each one from its vacationer's source set.
	 */
	private Set<VacationReplacement> targetVacationReplacements;

	/**
	 * Ordered most recent first and capped at MAX_FAVOURITE_PERSONS. Unlike most collections here
	 * it is not created on demand, so it must be set before any favourite-person method or
	 * setIsDeleted(true) is used.
	 */
	private List<FavouritePerson> actualFavouritePersons;

	/**
	 * Ordered most recent first and capped at MAX_FAVOURITE_COVERAGES. Like the favourite persons
	 * list, it must be set before the favourite-coverage methods or setIsDeleted(true) use it.
	 */
	private List<FavouriteCoverage> actualFavouriteCoverages;

	private Collection<Attribute> customAttributes;

	/**
	 * Keyed by custom field id, so each field holds at most one value per person.
	 */
	private Map<Long, CustomValue> customValueMap;

	private Set<Group> coveragesSupervised;

	private Set<DynamicTeam> dynamicTeamsSupervised;

	private Set<TeamTemplate> ownedTeamTemplates;

	private Set<TeamTemplate> teamTemplateMemberships;

	/**
	 * Persons whose favourites include this person. On deletion, each of them is asked to drop
	 * this person from their favourites.
	 */
	private Set<Person> favouriteMemberships;

	private Set<FastAccessScenario> fastAccessScenarios;

	private Set<Scenario> supervisedScenarios;

	/**
	 * People who supervise this person. This side alone is changed by addSupervisor and the other
	 * supervisor setters here.
	 */
	private Set<Person> supervisors;

	/**
	 * People this person supervises. On deletion or a role change, each of them is asked to remove
	 * this person as a supervisor.
	 */
	private Set<Person> personsSupervised;

	/**
	 * Transient, so Java serialization of this object does not carry it.
	 */
	private transient Person replacement;

	private Long webUpdated;

	private Date lastLogin;

	private Date lockOutTime;

	/**
	 * Counts toward lockout elsewhere. isLockedOut here looks only at lockOutTime, and
	 * resetLockedOut zeroes this counter together with clearing the time.
	 */
	private int lockOutCounter = 0;

	private AccessService accessService;

	/**
	 * A bare person with no site, organization or credentials. Callers fill these in before the
	 * site- or organization-based checks are usable.
	 */
	public PersonImpl() {
		super();
		setCategory(RecipientCategory.PERSON);
	}

	/**
	 * Copies the site and organization from an existing person, and takes language and time zone
	 * from that site. The given person must therefore have a current site. If that person holds
	 * the PersonSupervisor permission, it becomes a supervisor of the new person, but only this
	 * person's supervisors set is changed.
	 */
	public PersonImpl(Person page) {
		super();

		setCurrentSite(page.getCurrentSite());
		setPreferredLanguage(getCurrentSite().getLanguage());
		setPreferredTimezone(getCurrentSite().getTimezone());
		setOrganization(page.getOrganization());
		setCategory(RecipientCategory.PERSON);
		if (page.hasPermission("ability.act.PersonSupervisor")) {
			addSupervisor(page);
		}
	}

	/**
	 * Copies the site and organization like the other copying constructor. Of the source person's
	 * groups, it copies only the company-admin and super-admin ones, so the new person starts with
	 * that person's administrative roles and none of their viewable roles.
	 */
	public PersonImpl(Person superUser, boolean superPerson) {
		super();
		setCurrentSite(superUser.getCurrentSite());
		setPreferredLanguage(getCurrentSite().getLanguage());
		setPreferredTimezone(getCurrentSite().getTimezone());
		setOrganization(superUser.getOrganization());
		setCategory(RecipientCategory.PERSON);
		for (AdministrativeGroup adminGroup : superUser.getAdminAdministrativeGroups()) {
			addAdministrativeGroup(adminGroup);
		}
	}

	/**
	 * Validates the device through ensureValidParameter, then rejects a device already in the set.
	 * Duplicates are judged by the set's own equality, so a device equal to an owned one cannot be
	 * added twice.
	 */
	public void addOwnedDevice(Device d) {
		ensureValidParameter(d);

		if (hasOwnedDevice(d)) {
			throw new TelviRoCouldNotAddException(logString(LogMessages.INVALID_DEV_ID, d.getId()));
		}

		Set<Device> currOwnedDevices = getOwnedDevices();
		currOwnedDevices.add(d);
	}

	/**
	 * A null device and a device this person does not own both raise CouldNotRemove. The message
	 * for the second case names the device's target name.
	 */
	public void removeOwnedDevice(Device d) {
		if (d == null) {
			throw new TelviRoCouldNotRemoveException(logString(LogMessages.INVALID_DEV_REMOVE));
		} else if (!hasOwnedDevice(d)) {
			throw new TelviRoCouldNotRemoveException(logString(LogMessages.INVALID_DEV_NAME, d.getTargetName()));
		}

		Set<Device> currOwnedDevices = getOwnedDevices();
		currOwnedDevices.remove(d);
	}

	/**
	 * A null device raises NotFound instead of returning false.
	 */
	public boolean hasOwnedDevice(Device d) {
		if (d == null) {
			throw new TelviRoNotFoundException(logString(LogMessages.INVALID_DEV_SECH));
		}

		Set<Device> currOwnedDevices = getOwnedDevices();
		return currOwnedDevices.contains(d);
	}

	/**
	 * False when the person has no site, as well as when the site is inactive.
	 */
	public boolean isInActiveSite() {
		if (getCurrentSite() != null && getCurrentSite().isActive()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This and the other organization checks below require an organization to be set.
	 */
	public boolean isInActiveOrganization() {
		return getOrganization().isActive();
	}

	public boolean isInAssignedOrganization() {
		return getOrganization().isAssigned();
	}

	public boolean isInMaintenanceOrganization() {
		return getOrganization().isMaintenace();
	}

	public boolean isInTestOrganization() {
		return getOrganization().isTest();
	}

	public boolean isInTerminatedOrganization() {
		return getOrganization().isTerminated();
	}

	/**
	 * Linear scan in set order that returns the first device whose notification target name equals
	 * the argument, or null if none does.
	 */
	public Device getOwnedDevice(String notificationTargetName) {
		for (Device owned : getOwnedDevices()) {
			if (owned.getNotificationTargetName().equals(notificationTargetName)) {
				return owned;
			}
		}
		return null;
	}

	/**
	 * Matches on id. The int argument is widened for comparison with the device id, and null
	 * entries in the set are skipped.
	 */
	public boolean hasOwnedDevice(int deviceId) {
		Set<Device> currOwnedDevices = getOwnedDevices();
		if (currOwnedDevices == null) {
			throw new TelviRoCouldNotRemoveException(logString(LogMessages.INVALID_DEVL_REMOVE));
		}

		for (Device currOwnedDevice : currOwnedDevices) {
			if (currOwnedDevice != null && currOwnedDevice.getId() == deviceId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ids are listed in the set's iteration order, and null entries are skipped.
	 */
	public List<Long> getOwnedDeviceIds() {
		Set<Device> currOwnedDevices = getOwnedDevices();
		List<Long> currOwnedDeviceIds = new ArrayList<Long>();

		for (Device currOwnedDevice : currOwnedDevices) {
			if (currOwnedDevice != null) {
				currOwnedDeviceIds.add(currOwnedDevice.getId());
			}
		}
		return currOwnedDeviceIds;
	}

	/**
	 * Devices with no name are left out, so the list can be shorter than the set.
	 */
	public List<String> getOwnedDeviceNames() {
		Set<Device> currOwnedDevices = getOwnedDevices();
		List<String> currOwnedDeviceNames = new ArrayList<String>();

		for (Device currOwnedDevice : currOwnedDevices) {
			if (currOwnedDevice != null && currOwnedDevice.getName() != null) {
				currOwnedDeviceNames.add(currOwnedDevice.getName());
			}
		}
		return currOwnedDeviceNames;
	}

	/**
	 * The TreeSet removes repeated device names and sorts them by their natural order. For
	 * example, two devices named the same yield one entry.
	 */
	public Collection<OrgDeviceName> getOwnedOrgDeviceNames() {
		Collection<OrgDeviceName> ownedOrgDeviceNames = new TreeSet<OrgDeviceName>();
		Set<Device> devices = getOwnedDevices();
		for (Device device : devices) {
			if (device != null && device.getDeviceName() != null) {
				ownedOrgDeviceNames.add(device.getDeviceName());
			}
		}
		return ownedOrgDeviceNames;
	}

	/**
	 * Sorts devices by DeviceSequenceComparator, then rewrites each device's sequence to its
	 * position, 0 to n-1. This changes the devices themselves: sequences 3, 7 and 9 become 0, 1
	 * and 2. The move methods depend on this renumbering so that neighbours differ by exactly one.
	 */
	public List<Device> getOrderedOwnedDevices() {
		Set<Device> devices = getOwnedDevices();
		List<Device> orderedDevices = new ArrayList<Device>();
		orderedDevices.addAll(devices);
		Collections.sort(orderedDevices, new DeviceSequenceComparator());
		int seq = 0;
		for (Device dev : orderedDevices) {
			dev.setSequence(seq);
			seq++;
		}
		return orderedDevices;
	}

	/**
	 * Starts at -1 so an empty set gives 0. Sequences are not renumbered here: owned sequences 0,
	 * 1 and 4 give 5.
	 */
	public int getNextDeviceSequenceNumber() {
		int max = -1;
		for (Device dev : getOwnedDevices()) {
			if (max < dev.getSequence()) {
				max = dev.getSequence();
			}
		}
		return max + 1;
	}

	/**
	 * Null when no web credential exists yet, so callers must handle a missing type.
	 */
	public CredentialType getWebCredentialType() {
		if (getWebCredential() == null) {
			return null;
		}
		return getWebCredential().getType();
	}

	/**
	 * With no credential, creates a fresh one: LDAP if asked, native for any other value,
	 * including null. With a credential of another type, builds the new type from the old one
	 * through the copy constructors. When the type already matches, nothing changes.
	 */
	public void setWebCredentialType(CredentialType type) {
		WebCredential oldCred = getWebCredential();
		if (oldCred == null) {
			WebCredential newCred = null;
			if (type == CredentialType.LDAP) {
				newCred = getNewLDAPCredential();
			} else {
				newCred = getNewNativeCredential();
			}
			setWebCredential(newCred);
			return;
		}
		CredentialType oldType = oldCred.getType();
		if (oldType != type) {
			WebCredential newCred = null;
			if (type == CredentialType.LDAP) {
				newCred = getNewLDAPCredential(oldCred);
			} else {
				newCred = getNewNativeCredential(oldCred);
			}
			setWebCredential(newCred);
			return;
		}
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean shouldBeAuthenticated) {
		authenticated = shouldBeAuthenticated;
	}

	public boolean getHasMobileAccess() {
		return hasMobileAccess;
	}

	public void setHasMobileAccess(boolean hasMobileAccess) {
		this.hasMobileAccess = hasMobileAccess;
	}

	/**
	 * Asks the access service by id, so a person that is still new, with id 0, is checked under
	 * that id.
	 */
	public boolean hasPermission(String permName) {
		return getAccessService().hasPermissionsForPerson(getId(), permName);
	}

	public Site getCurrentSite() {
		return currentSite;
	}

	/**
	 * 0 stands for no site, so callers cannot tell "no site" from a site whose id is 0.
	 */
	public long getCurrentSiteId() {
		if (getCurrentSite() == null) {
			return 0;
		} else {
			return getCurrentSite().getId();
		}
	}

	/**
	 * Returns 0 when there is no site, in the same way as getCurrentSiteId.
	 */
	public long getCurrentCountryId() {
		if (getCurrentSite() == null) {
			return 0;
		} else {
			return getCurrentSite().getCountryId();
		}
	}

	public void setCurrentSite(Site currentSite) {
		this.currentSite = currentSite;
	}

	public String getFirstName() {
		return firstName;
	}

	/**
	 * checkLength runs before assignment with the label and a limit of 100. If it throws, the old
	 * first name is kept.
	 */
	public void setFirstName(String firstName) {
		checkLength("First Name", firstName, null, 100);
		this.firstName = firstName;
	}

	public WebCredential getWebCredential() {
		return webCredential;
	}

	public void setWebCredential(WebCredential webCredential) {
		this.webCredential = webCredential;
	}

	public PhoneCredential getPhoneCredential() {
		return phoneCredential;
	}

	public void setPhoneCredential(PhoneCredential phoneCredential) {
		this.phoneCredential = phoneCredential;
	}

	/**
	 * The order matters: the credential is created first because setWebLogin and setWebPassword
	 * both dereference it. An empty login defaults to the target name. An empty password becomes a
	 * random 8-character alphanumeric string from SecureRandom, stored in encrypted form because
	 * setWebPassword encrypts by default.
	 */
	public void ensureCredentials() {
		if (webCredential == null) {
			setWebCredential(getNewNativeCredential());
		}
		if (StringUtility.isEmptyString(getWebLogin())) {
			setWebLogin(getTargetName());
		}
		if (StringUtility.isEmptyString(getWebPassword())) {
			setWebPassword(RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom()));
		}
	}

	/**
	 * The last change time is set to null, and hasCredentialExpired treats a native credential
	 * with no change time as expired. Setting a password through setWebPassword stamps the time
	 * and ends that state.
	 */
	private WebCredential getNewNativeCredential() {
		WebCredential c = new NativeCredentialImpl(this);
		c.setLastChangeTime(null);
		return c;
	}

	private WebCredential getNewLDAPCredential() {
		LDAPCredential c = new LDAPCredentialImpl(this);
		c.setLastChangeTime(null);
		return c;
	}

	/**
	 * Builds an LDAP credential from the old credential, which is how setWebCredentialType
	 * switches types while keeping that credential's fields.
	 */
	private WebCredential getNewLDAPCredential(WebCredential copyCred) {
		return new LDAPCredentialImpl(copyCred);
	}

	private WebCredential getNewNativeCredential(WebCredential copyCred) {
		return new NativeCredentialImpl(copyCred);
	}

	/**
	 * Name, secret and change time all start null. setPhoneLogin and setPhonePassword create one
	 * of these on demand.
	 */
	private PhoneCredential getNewPhoneCredential() {
		PhoneCredential c = new PhoneCredentialImpl(this);
		c.setName(null);
		c.setCredential(null);
		c.setLastChangeTime(null);
		return c;
	}

	public void initializeWebCredential() {
		setWebCredential(getNewNativeCredential());
	}

	public void initializePhoneCredential() {
		setPhoneCredential(getNewPhoneCredential());
	}

	public String getWebLogin() {
		if (getWebCredential() == null) {
			return null;
		}
		return getWebCredential().getName();
	}

	/**
	 * Requires an existing web credential. It also stores a lower-cased copy of the login, made
	 * with the default locale, which getLowerWebLogin returns.
	 */
	public void setWebLogin(String webLogin) {
		getWebCredential().setName(webLogin);
		getWebCredential().setNameLower((getWebLogin() != null ? getWebLogin().toLowerCase() : null));
	}

	public String getLowerWebLogin() {
		if (getWebCredential() == null) {
			return null;
		}
		return getWebCredential().getNameLower();
	}

	/**
	 * Only an existing LDAP credential can take a domain; a native or missing credential raises
	 * InvalidData.
	 */
	public void setLDAPDomain(OrgLDAP domain) {
		WebCredential credential = getWebCredential();
		if (credential == null || getWebCredentialType() != CredentialType.LDAP) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DEVL_LDAP));
		}
		LDAPCredential ldapcred = (LDAPCredential) credential;
		ldapcred.setOrgLDAP(domain);
	}

	/**
	 * Null for native credentials as well as for a missing credential.
	 */
	public OrgLDAP getLDAP() {
		WebCredential cred = getWebCredential();
		if (cred == null || !(cred instanceof LDAPCredential)) {
			return null;
		}
		return ((LDAPCredential) cred).getOrgLDAP();
	}

	/**
	 * Sets the lower-case login directly. A later setWebLogin recomputes it from the login and
	 * overwrites this value.
	 */
	public void setLowerWebLogin(String lowerWebLogin) {
		getWebCredential().setNameLower(lowerWebLogin);
	}

	public String getWebPassword() {
		if (getWebCredential() == null) {
			return null;
		}
		return getWebCredential().getCredential();
	}

	public void setWebPassword(String webPassword) {
		setWebPassword(webPassword, true);
	}

	/**
	 * An empty password is replaced by a random 8-character alphanumeric one. When encrypting, the
	 * credential's existing salt is reused; only a credential without salt gets new salt bytes,
	 * which are stored on it before encrypting. In both branches the change time is set to now,
	 * which restarts password expiry. A web credential must already exist.
	 */
	public void setWebPassword(String webPassword, boolean shouldEncrypt) {
		if (StringUtility.isEmptyString(webPassword)) {
			webPassword = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom()); // Default password is random
		}
		if (shouldEncrypt) {
			byte[] saltBytes = getWebCredential().getSaltBytes();
			if (saltBytes == null) {
				saltBytes = StringUtility.generateSaltBytes();
				getWebCredential().setSaltBytes(saltBytes);
			}
			String encryptedPassword = StringUtility.encrypt(webPassword, saltBytes);
			getWebCredential().setCredential(encryptedPassword);
		} else {
			getWebCredential().setCredential(webPassword);
		}
		setWebPasswordChange(new Date());
	}

	public Date getWebPasswordChange() {
		if (getWebCredential() == null) {
			return null;
		}
		return getWebCredential().getLastChangeTime();
	}

	/**
	 * Requires an existing web credential, which setWebPassword relies on too.
	 */
	public void setWebPasswordChange(Date webPasswordChange) {
		getWebCredential().setLastChangeTime(webPasswordChange);
	}

	public String getPhoneLogin() {
		if (getPhoneCredential() == null) {
			return null;
		}
		return getPhoneCredential().getName();
	}

	/**
	 * Creates an empty phone credential first if none exists, so the login can be set at any time.
	 */
	public void setPhoneLogin(String phoneLogin) {
		if (getPhoneCredential() == null) {
			setPhoneCredential(getNewPhoneCredential());
		}
		getPhoneCredential().setName(phoneLogin);
	}

	public String getPhonePassword() {
		if (getPhoneCredential() == null) {
			return null;
		}
		return getPhoneCredential().getCredential();
	}

	public void setPhonePassword(String phonePassword) {
		setPhonePassword(phonePassword, true);
	}

	/**
	 * Creates the phone credential if missing and then follows the same salt-reuse rule as the web
	 * password. Unlike setWebPassword, an empty value is stored as given rather than replaced with
	 * a random one.
	 */
	public void setPhonePassword(String phonePassword, boolean shouldEncrypt) {
		if (getPhoneCredential() == null) {
			setPhoneCredential(getNewPhoneCredential());
		}
		if (shouldEncrypt) {
			byte[] saltBytes = getPhoneCredential().getSaltBytes();
			if (saltBytes == null) {
				saltBytes = StringUtility.generateSaltBytes();
				getPhoneCredential().setSaltBytes(saltBytes);
			}
			String encryptedPassword = StringUtility.encrypt(phonePassword, saltBytes);
			getPhoneCredential().setCredential(encryptedPassword);
		} else {
			getPhoneCredential().setCredential(phonePassword);
		}
		getPhoneCredential().setLastChangeTime(new Date());
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Creates an empty set on first use, and again after it has been set to null, so callers never
	 * receive null from here.
	 */
	public Set<AdministrativeGroup> getAdministrativeGroups() {
		if (adminGroups == null) {
			setAdministrativeGroups(new HashSet<AdministrativeGroup>());
		}
		return adminGroups;
	}

	/**
	 * Keeps only groups flagged company admin or super admin. getViewableAdministrativeGroups
	 * returns exactly the rest, so the two methods split the person's groups.
	 */
	public Collection<AdministrativeGroup> getAdminAdministrativeGroups() {
		Collection<AdministrativeGroup> adminRoles = new HashSet<AdministrativeGroup>();
		for (AdministrativeGroup role : getAdministrativeGroups()) {
			if (role.isCompanyAdmin() || role.isSuperAdmin()) {
				adminRoles.add(role);
			}
		}
		return adminRoles;
	}

	/**
	 * The groups that are neither company admin nor super admin, sorted by their natural order.
	 * updateAdministrativeGroups replaces only these, leaving the admin groups in place.
	 */
	public Set<AdministrativeGroup> getViewableAdministrativeGroups() {
		Set<AdministrativeGroup> sortedViewableRoles = new TreeSet<AdministrativeGroup>();
		for (AdministrativeGroup role : getAdministrativeGroups()) {
			if (!role.isCompanyAdmin() && !role.isSuperAdmin()) {
				sortedViewableRoles.add(role);
			}
		}
		return sortedViewableRoles;
	}

	public Iterator<AdministrativeGroup> getAdministrativeGroupsIterator() {
		return getAdministrativeGroups().iterator();
	}

	/**
	 * Union across all of the person's groups, with duplicates removed by the HashSet.
	 */
	public Collection<AdministrativeGroup> getManagedSubscriptionAdminGroups() {
		Collection<AdministrativeGroup> managedSubRoles = new HashSet<AdministrativeGroup>();
		for (AdministrativeGroup role : getAdministrativeGroups()) {
			managedSubRoles.addAll(role.getManagedSubscriptionAdminGroups());
		}
		return managedSubRoles;
	}

	/**
	 * True as soon as any one of the person's groups grants the permission; groups do not combine.
	 */
	public boolean hasManageSubscriptionsAdminGroupPermission(AdministrativeGroup role) {
		for (AdministrativeGroup currRole : getAdministrativeGroups()) {
			if (currRole.hasManageSubscriptionsAdminGroupPermission(role)) {
				return true;
			}
		}
		return false;
	}

	public void setAdministrativeGroups(Set<AdministrativeGroup> adminGroup) {
		this.adminGroups = adminGroup;
	}

	public void addAdministrativeGroup(AdministrativeGroup role) {
		getAdministrativeGroups().add(role);
	}

	public void addAllAdministrativeGroups(Collection<AdministrativeGroup> roles) {
		getAdministrativeGroups().addAll(roles);
	}

	public void removeAdministrativeGroup(AdministrativeGroup role) {
		getAdministrativeGroups().remove(role);
	}

	/**
	 * Uses the iterator's remove so that every group with this id can be dropped during the scan
	 * without a ConcurrentModificationException.
	 */
	public void removeAdministrativeGroup(long roleId) {
		Iterator<AdministrativeGroup> iter = getAdministrativeGroupsIterator();
		while (iter.hasNext()) {
			if (iter.next().getId() == roleId) {
				iter.remove();
			}
		}
	}

	public boolean hasAdministrativeGroup(AdministrativeGroup role) {
		return getAdministrativeGroups().contains(role);
	}

	public List<Permission> getPermissions() {
		return getAccessService().getAllPermissionsForUser(getId());
	}

	/**
	 * Keeps the permissions that report being licensed by the given ids. The result set is sized
	 * to the full permission list because at most every permission passes.
	 */
	public Set<Permission> getAuthorizedPermissions(Collection<Integer> licenseIds) {
		List<Permission> permissions = getPermissions();
		Set<Permission> authorizedPermission = new HashSet<Permission>(permissions.size());
		for (Permission perm : permissions) {
			if (perm.isLicensedBy(licenseIds)) {
				authorizedPermission.add(perm);
			}
		}
		return authorizedPermission;
	}

	/**
	 * Any single group that grants the permission on the target group is enough.
	 */
	public boolean hasAdminGroupPermission(AdministrativeGroup targetRole, AdministrativeGroupPermission permission) {
		for (AdministrativeGroup role : getAdministrativeGroups()) {
			if (role.hasAdminGroupPermission(targetRole, permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null yields false and the person themself yields true. Otherwise the result is true if any
	 * of this person's groups grants use over the other person's groups.
	 */
	public boolean hasUseAdminGroupPermission(Person p) {
		if (p == null) {
			return false;
		} else if (equals(p)) {
			return true;
		}
		for (AdministrativeGroup role : getAdministrativeGroups()) {
			if (role.hasUseAdminGroupPermission(p.getAdministrativeGroups())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The same rule as the use check: null gives false, self gives true, then any own group
	 * granting view over the other's groups.
	 */
	public boolean hasViewAdminGroupPermission(Person p) {
		if (p == null) {
			return false;
		} else if (equals(p)) {
			return true;
		}
		for (AdministrativeGroup role : getAdministrativeGroups()) {
			if (role.hasViewAdminGroupPermission(p.getAdministrativeGroups())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the use, view and edit checks, comparing a person with themself yields false here, so
	 * no one can delete their own account through this check.
	 */
	public boolean hasDeleteAdminGroupPermission(Person p) {
		if (p == null) {
			return false;
		} else if (equals(p)) {
			return false;
		}
		for (AdministrativeGroup role : getAdministrativeGroups()) {
			if (role.hasDeleteAdminGroupPermission(p.getAdministrativeGroups())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The same shape as the view check, so a person may always edit themself.
	 */
	public boolean hasEditAdminGroupPermission(Person p) {
		if (p == null) {
			return false;
		} else if (equals(p)) {
			return true;
		}
		for (AdministrativeGroup role : getAdministrativeGroups()) {
			if (role.hasEditAdminGroupPermission(p.getAdministrativeGroups())) {
				return true;
			}
		}
		return false;
	}

	public boolean isActive() {
		return getStatus().isActive();
	}

	/**
	 * An id of 0 is the only case treated as new.
	 */
	public boolean isNew() {
		if (getId() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		checkLength("Last Name", lastName, null, 100);
		this.lastName = lastName;
	}

	/**
	 * Builds "First Last". A null first name makes the StringBuffer constructor throw, while a
	 * null last name is appended as the text null.
	 */
	public String getFullName() {
		StringBuffer nameBuffer = new StringBuffer(getFirstName());
		nameBuffer.append(" ");
		nameBuffer.append(getLastName());
		return nameBuffer.toString();
	}

	/**
	 * Recreated as a TreeSet if it has been set to null; see the field.
	 */
	public Set<Device> getOwnedDevices() {
		if (ownedDevices == null) {
			ownedDevices = new TreeSet<Device>();
		}
		return ownedDevices;
	}

	/**
	 * A TreeSet, so each device type appears once, in natural order.
	 */
	public Collection<DeviceType> getOwnedDeviceTypes() {
		Collection<DeviceType> deviceTypes = new TreeSet<DeviceType>();
		for (Device device : getOwnedDevices()) {
			deviceTypes.add(device.getType());
		}
		return deviceTypes;
	}

	/**
	 * Types are compared with ==, and matching devices are collected into a new sorted set; the
	 * owned set is not changed.
	 */
	public Set<Device> getOwnedDevices(DeviceType type) {
		Set<Device> filteredDevices = new TreeSet<Device>();
		Set<Device> ownedDevices = getOwnedDevices();
		for (Device device : ownedDevices) {
			if (device.getType() == type) {
				filteredDevices.add(device);
			}
		}
		return filteredDevices;
	}

	/**
	 * Devices must match both the type and the requested active flag. For example, asking for
	 * inactive devices of one type skips every active device of that type.
	 */
	public Set<Device> getOwnedDevices(DeviceType type, boolean isActive) {
		Set<Device> filteredDevices = new TreeSet<Device>();
		Set<Device> ownedDevices = getOwnedDevices();
		for (Device device : ownedDevices) {
			if (device.getType() == type && device.isActive() == isActive) {
				filteredDevices.add(device);
			}
		}
		return filteredDevices;
	}

	public void setOwnedDevices(Set<Device> ownedDevices) {
		this.ownedDevices = ownedDevices;
	}

	/**
	 * When no language is stored, the site's language is returned but not saved. The result is
	 * null only when there is neither a stored language nor a site.
	 */
	public OrgLanguage getPreferredLanguage() {
		if (preferredLanguage == null) {
			Site site = getCurrentSite();
			if (site != null) {
				return site.getLanguage();
			}
		}
		return preferredLanguage;
	}

	public long getPreferredLanguageId() {
		if (getPreferredLanguage() == null) {
			return 0;
		} else {
			return getPreferredLanguage().getId();
		}
	}

	/**
	 * A language with id 0 counts as no preferred language, just like null.
	 */
	public boolean hasPreferredLanguage() {
		if (getPreferredLanguage() == null || getPreferredLanguage().getId() == 0) {
			return false;
		} else {
			return true;
		}
	}

	public void setPreferredLanguage(OrgLanguage preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

	/**
	 * Uses the same fallback as getPreferredLanguage: the site's time zone when none is stored,
	 * without saving it.
	 */
	public OrgTimeZone getPreferredTimezone() {
		if (preferredTimezone == null) {
			Site site = getCurrentSite();
			if (site != null) {
				return site.getTimezone();
			}
		}
		return preferredTimezone;
	}

	/**
	 * Always the site's time zone, ignoring the preferred one. A current site is required.
	 */
	public OrgTimeZone getAlternateTimezone() {
		return getCurrentSite().getTimezone();
	}

	public long getPreferredTimezoneId() {
		if (getPreferredTimezone() == null) {
			return 0;
		} else {
			return getPreferredTimezone().getId();
		}
	}

	/**
	 * A time zone with id 0 counts as absent, like null.
	 */
	public boolean hasPreferredTimezone() {
		if (getPreferredTimezone() == null || getPreferredTimezone().getId() == 0) {
			return false;
		} else {
			return true;
		}
	}

	public void setPreferredTimezone(OrgTimeZone preferredTimezone) {
		this.preferredTimezone = preferredTimezone;
	}

	/**
	 * Unlike setPreferredTimezone, this also pushes the new zone to every owned device, so device
	 * schedules follow the person.
	 */
	public void changePreferredTimeZone(OrgTimeZone preferredTimezone) {
		setPreferredTimezone(preferredTimezone);
		for (Device device : getOwnedDevices()) {
			device.changeTimeZone(preferredTimezone);
		}
	}

	public String getRecordedName() {
		return recordedName;
	}

	public void setRecordedName(String recordedName) {
		this.recordedName = recordedName;
	}

	/**
	 * Builds "Last, First (target)", for example "Doe, Jane (jdoe)". DefaultPersonComparator sorts
	 * on this string.
	 */
	public String getDisplayName() {
		StringBuffer nameBuffer = new StringBuffer(getLastName());
		nameBuffer.append(", ");
		nameBuffer.append(getFirstName());
		nameBuffer.append(" (");
		nameBuffer.append(getTargetName());
		nameBuffer.append(")");
		return nameBuffer.toString();
	}

	public String getShortDisplayName() {
		StringBuffer nameBuffer = new StringBuffer(getLastName());
		nameBuffer.append(", ");
		nameBuffer.append(getFirstName());
		return nameBuffer.toString();
	}

	/**
	 * Removes from the set of replacements where this person is the vacationer. The result is true
	 * only if it was present.
	 */
	public boolean removeVacationReplacement(VacationReplacement replacement) {
		return getVacationReplacements().remove(replacement);
	}

	public boolean removeTargetVacationReplacement(VacationReplacement replacement) {
		return getTargetVacationReplacements().remove(replacement);
	}

	public Set<VacationReplacement> getVacationReplacements() {
		if (sourceVacationReplacements == null) {
			sourceVacationReplacements = new HashSet<VacationReplacement>();
		}
		return sourceVacationReplacements;
	}

	public void setVacationReplacements(Set<VacationReplacement> vacationReplacements) {
		this.sourceVacationReplacements = vacationReplacements;
	}

	public Set<VacationReplacement> getTargetVacationReplacements() {
		if (targetVacationReplacements == null) {
			targetVacationReplacements = new HashSet<VacationReplacement>();
		}
		return targetVacationReplacements;
	}

	public void setTargetVacationReplacements(Set<VacationReplacement> targetVacationReplacements) {
		this.targetVacationReplacements = targetVacationReplacements;
	}

	/**
	 * Keeps the replacements whose isActive reports true for the range. The check for a single
	 * date follows below.
	 */
	public Set<VacationReplacement> getVacationReplacements(DateRange period) {
		Set<VacationReplacement> replacements = new HashSet<VacationReplacement>();
		for (VacationReplacement replacement : getVacationReplacements()) {
			if (replacement.isActive(period)) {
				replacements.add(replacement);
			}
		}
		return replacements;
	}

	public boolean hasVacationReplacements(Date when) {
		for (VacationReplacement replacement : getVacationReplacements()) {
			if (replacement.isActive(when)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasVacationReplacements(DateRange when) {
		for (VacationReplacement replacement : getVacationReplacements()) {
			if (replacement.isActive(when)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps only the global replacements, sized to the full set since all may qualify.
	 * getActualRecipients walks these.
	 */
	public Set<GlobalVacationReplacement> getGlobalVacationReplacements() {
		Set<VacationReplacement> replacements = getVacationReplacements();
		Set<GlobalVacationReplacement> globals;
		if (replacements != null) {
			globals = new HashSet<GlobalVacationReplacement>(replacements.size());
			for (VacationReplacement replacement : replacements) {
				if (replacement instanceof GlobalVacationReplacement) {
					globals.add((GlobalVacationReplacement) replacement);
				}
			}
			return globals;
		}
		globals = new HashSet<GlobalVacationReplacement>();
		return globals;
	}

	/**
	 * Filters the same source set for coverage-level replacements.
	 */
	public Set<CoverageVacationReplacement> getCoverageVacationReplacements() {
		Set<CoverageVacationReplacement> replacements = new HashSet<CoverageVacationReplacement>();
		for (VacationReplacement replacement : getVacationReplacements()) {
			if (replacement instanceof CoverageVacationReplacement) {
				replacements.add((CoverageVacationReplacement) replacement);
			}
		}
		return replacements;
	}

	/**
	 * Resolves who actually receives messages for this person at the given time by following
	 * active global replacements recursively. replacementChain is a shared visited set that the
	 * call extends, so cycles end. For example, if A is replaced by B and B by C, the result is
	 * {C}. If B were replaced by A instead, A is already in the chain, so B resolves to {B}. When
	 * no replacement contributes anyone, the person themself is returned.
	 */
	public Set<Person> getActualRecipients(Date when, Set<Person> replacementChain) {
		Set<Person> replacements = new HashSet<Person>();
		replacementChain.add(this);
		for (GlobalVacationReplacement replacement : getGlobalVacationReplacements()) {
			if (replacement.isActive(when)) {
				Person actualRecipient = replacement.getReplacement();
				if (replacementChain.contains(actualRecipient)) {
					continue;
				}
				Set<Person> actualReplacements = actualRecipient.getActualRecipients(when, replacementChain);
				replacements.addAll(actualReplacements);
			}
		}
		if (replacements.isEmpty()) {
			replacements.add(this);
		}
		return replacements;
	}

	/**
	 * Throws if the device is not owned. After renumbering, the device at index i has sequence i,
	 * so one decrement and one increment swap it with its predecessor. For example, with A, B and
	 * C at 0, 1 and 2, moving C up gives B 2 and C 1. The first device stays put.
	 */
	public void moveDeviceUp(long deviceId) {
		Device ownedDevice;

		ownedDevice = getOwnedDeviceById(deviceId);
		if (ownedDevice == null) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DEV_MOVE));
		}

		List<Device> orderedDevices = getOrderedOwnedDevices();
		int deviceIndex = orderedDevices.indexOf(ownedDevice);

		if (deviceIndex > 0) {
			ownedDevice.decrementSequence();
			orderedDevices.get(deviceIndex - 1).incrementSequence();
		}
	}

	/**
	 * The mirror of moveDeviceUp: swaps the device with its successor, and leaves the last device
	 * unchanged.
	 */
	public void moveDeviceDown(long deviceId) {
		Device ownedDevice;

		ownedDevice = getOwnedDeviceById(deviceId);
		if (ownedDevice == null) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DEV_MOVE));
		}

		List<Device> orderedDevices = getOrderedOwnedDevices();
		int deviceIndex = orderedDevices.indexOf(ownedDevice);

		if (deviceIndex < (orderedDevices.size() - 1)) {
			ownedDevice.incrementSequence();
			orderedDevices.get(deviceIndex + 1).decrementSequence();
		}
	}

	/**
	 * The list is not re-sorted inside the loop, so each pass swaps the moving device with the
	 * next earlier one in the original order. For A, B and C at 0, 1 and 2, moving C first goes C
	 * 1, B 2, then C 0, A 1, giving C, A, B.
	 */
	public void moveDeviceFirst(long deviceId) {
		Device ownedDevice;

		ownedDevice = getOwnedDeviceById(deviceId);
		if (ownedDevice == null) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DEV_MOVE));
		}

		List<Device> orderedDevices = getOrderedOwnedDevices();
		int deviceIndex = orderedDevices.indexOf(ownedDevice);

		while (deviceIndex > 0) {
			ownedDevice.decrementSequence();
			orderedDevices.get(deviceIndex - 1).incrementSequence();
			deviceIndex--;
		}
	}

	/**
	 * The same stepwise swapping toward the end. For A, B and C at 0, 1 and 2, moving A last gives
	 * B, C, A.
	 */
	public void moveDeviceLast(long deviceId) {
		Device ownedDevice;

		ownedDevice = getOwnedDeviceById(deviceId);
		if (ownedDevice == null) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DEV_MOVE));
		}

		List<Device> orderedDevices = getOrderedOwnedDevices();
		int deviceIndex = orderedDevices.indexOf(ownedDevice);

		while (deviceIndex < (orderedDevices.size() - 1)) {
			ownedDevice.incrementSequence();
			orderedDevices.get(deviceIndex + 1).decrementSequence();
			deviceIndex++;
		}
	}

	/**
	 * Linear search by id that returns null when the device is not owned; the move methods turn
	 * that null into an exception.
	 */
	public Device getOwnedDeviceById(long deviceId) {
		for (Device device : getOwnedDevices()) {
			if (device.getId() == deviceId) {
				return device;
			}
		}
		return null;
	}

	/**
	 * True only when the person's groups carry both the COMPANY and the SUPER system roles.
	 */
	public boolean isMergedAccount() {
		if (hasRole("COMPANY") && hasRole("SUPER")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isCompanyAdmin() {
		return hasRole("COMPANY");
	}

	public boolean isSuperAdmin() {
		return hasRole("SUPER");
	}

	public boolean isSupportUser() {
		return hasPermission("ability.act.SupportUser");
	}

	public boolean isDeveloper() {
		return hasPermission("ability.act.Developer");
	}

	/**
	 * True only when the person has exactly one group and its name matches "No Access User",
	 * ignoring case.
	 */
	public boolean isNoAccessUser() {
		if (getAdministrativeGroups().size() == 1 && getAdministrativeGroups().iterator().next()
			.getName().equalsIgnoreCase("No Access User")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Any person who is neither company admin nor super admin counts as a user.
	 */
	public boolean isUser() {
		return !(isCompanyAdmin() || isSuperAdmin());
	}

	/**
	 * getAdministrativeGroups creates the set when it is missing, so this returns true in every
	 * case.
	 */
	public boolean isValid() {
		if (getAdministrativeGroups() != null) {
			return true;
		}
		return false;
	}

	public List<Object> registerRequired() {
		return createRequiredList(isActive(), getAdministrativeGroups());
	}

	/**
	 * Checks the system roles attached to groups, while containRole below checks group names.
	 */
	public boolean hasRole(String roleName) {
		if (getAdministrativeGroups() == null) {
			return false;
		}
		for (AdministrativeGroup role : getAdministrativeGroups()) {
			if (role.hasSystemRole(roleName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches group names case-insensitively. A group named after a role need not carry that
	 * system role.
	 */
	public boolean containRole(String roleName) {
		if (getAdministrativeGroups() == null) {
			return false;
		}
		for (AdministrativeGroup role : getAdministrativeGroups()) {
			if (role.getName().equalsIgnoreCase(roleName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null is ignored rather than added.
	 */
	public void addVacationReplacement(VacationReplacement repl) {
		if (repl != null) {
			getVacationReplacements().add(repl);
		}
	}

	/**
	 * Each global replacement is cast to GlobalVacationReplacementImpl to read its id, so every
	 * entry must be of that class. Returns null when no id matches.
	 */
	public GlobalVacationReplacement getGlobalVacationReplacement(long replacementId) {
		Set<GlobalVacationReplacement> replacements = getGlobalVacationReplacements();
		for (GlobalVacationReplacement gpl : replacements) {
			if (((GlobalVacationReplacementImpl) gpl).getId() == replacementId) {
				return gpl;
			}
		}
		return null;
	}

	/**
	 * The coverage version carries the same cast requirement, to CoverageVacationReplacementImpl.
	 */
	public CoverageVacationReplacement getCoverageVacationReplacement(long replacementId) {
		Set<CoverageVacationReplacement> replacements = getCoverageVacationReplacements();
		for (CoverageVacationReplacement replacement : replacements) {
			if (((CoverageVacationReplacementImpl) replacement).getId() == replacementId) {
				return replacement;
			}
		}
		return null;
	}

	/**
	 * Long.parseLong throws NumberFormatException for text that is not a number, and for null.
	 */
	public GlobalVacationReplacement getGlobalVacationReplacement(String replacementIdStr) {
		long id = Long.parseLong(replacementIdStr);
		return getGlobalVacationReplacement(id);
	}

	public void setActualFavouriteCoverages(List<FavouriteCoverage> favouriteCoverages) {
		this.actualFavouriteCoverages = favouriteCoverages;
	}

	public List<FavouriteCoverage> getActualFavouriteCoverages() {
		return actualFavouriteCoverages;
	}

	/**
	 * Unwraps each entry to its coverage, keeping the most-recent-first order. The favourites list
	 * must have been set.
	 */
	public List<Group> getFavouriteCoverages() {
		List<Group> favourites = new ArrayList<Group>();
		for (FavouriteCoverage fav : getActualFavouriteCoverages()) {
			favourites.add(fav.getCoverage());
		}
		return favourites;
	}

	/**
	 * Input beyond the cap is cut to the first 20 in iteration order. Because each add goes to the
	 * front, the result is reversed: adding a, b and c leaves c, b, a.
	 */
	public void addFavouriteCoverages(Collection<Group> coverages) {
		if (coverages.size() > MAX_FAVOURITE_COVERAGES) {
			coverages = new ArrayList<Group>(coverages).subList(0, MAX_FAVOURITE_COVERAGES);
		}
		for (Group coverage : coverages) {
			addFavouriteCoverage(coverage);
		}
	}

	/**
	 * Any equal entry is removed first, so adding an existing favourite moves it to the front
	 * instead of duplicating it. When the list grows past 20, the last, oldest entry is dropped: a
	 * full list of 20 plus one new coverage loses its final element.
	 */
	public void addFavouriteCoverage(Group coverage) {
		List<FavouriteCoverage> favourites = getActualFavouriteCoverages();
		FavouriteCoverage favourite = new FavouriteCoverage(coverage);
		favourites.remove(favourite);
		favourites.add(0, favourite);
		if (favourites.size() > MAX_FAVOURITE_COVERAGES) {
			favourites.remove(favourites.size() - 1);
		}
	}

	/**
	 * Matches by coverage id rather than entry equality, and removes every entry with that id.
	 */
	public void removeFavouriteCoverage(Group group) {
		for (Iterator<FavouriteCoverage> iterator = getActualFavouriteCoverages().iterator(); iterator.hasNext();) {
			FavouriteCoverage fav = iterator.next();
			if (fav.getCoverage().getId() == group.getId()) {
				iterator.remove();
			}
		}
	}

	public void setActualFavouritePersons(List<FavouritePerson> favouritePersons) {
		this.actualFavouritePersons = favouritePersons;
	}

	public List<FavouritePerson> getActualFavouritePersons() {
		return actualFavouritePersons;
	}

	/**
	 * A list that was never set counts as 0 here, unlike the other favourite-person methods, which
	 * need it set.
	 */
	public int getFavoritePersonCount() {
		List<FavouritePerson> favorites = getActualFavouritePersons();
		if (favorites == null) {
			return 0;
		} else {
			return favorites.size();
		}
	}

	public List<Person> getFavouritePersons() {
		List<Person> favourites = new ArrayList<Person>();
		for (FavouritePerson fav : getActualFavouritePersons()) {
			favourites.add(fav.getPerson());
		}
		return favourites;
	}

	public Person getFavouritePerson(Long personId) {
		for (FavouritePerson fav : getActualFavouritePersons()) {
			if (fav.getPerson().getId() == personId) {
				return fav.getPerson();
			}
		}
		return null;
	}

	public void addFavouritePersons(Collection<Person> persons) {
		if (persons.size() > MAX_FAVOURITE_PERSONS) {
			persons = new ArrayList<Person>(persons).subList(0, MAX_FAVOURITE_PERSONS);
		}
		for (Person person : persons) {
			addFavouritePerson(person);
		}
	}

	/**
	 * A person cannot be their own favourite; the call is ignored. Otherwise it follows the same
	 * move-to-front and cap rule as addFavouriteCoverage, with MAX_FAVOURITE_PERSONS.
	 */
	public void addFavouritePerson(Person person) {
		if (person.equals(this)) {
			return;
		}
		List<FavouritePerson> favourites = getActualFavouritePersons();
		FavouritePerson favourite = new FavouritePerson(person);
		favourites.remove(favourite);
		favourites.add(0, favourite);
		if (favourites.size() > MAX_FAVOURITE_PERSONS) {
			favourites.remove(favourites.size() - 1);
		}
	}

	/**
	 * Removing oneself is ignored. Other persons are matched by id, and all matching entries are
	 * removed.
	 */
	public void removeFavouritePerson(Person person) {
		if (person.equals(this)) {
			return;
		}
		for (Iterator<FavouritePerson> iterator = getActualFavouritePersons().iterator(); iterator.hasNext();) {
			FavouritePerson fav = iterator.next();
			if (fav.getPerson().getId() == person.getId()) {
				iterator.remove();
			}
		}
	}

	public void addCustomAttribute(Attribute attribute) {
		if (attribute != null) {
			getCustomAttributes().add(attribute);
		}
	}

	public void removeCustomAttribute(Attribute attribute) {
		if (attribute != null) {
			getCustomAttributes().remove(attribute);
		}
	}

	public Collection<Attribute> getCustomAttributes() {
		if (customAttributes == null) {
			customAttributes = new TreeSet<Attribute>();
		}
		return customAttributes;
	}

	public void setCustomAttributes(Collection<Attribute> customAttributes) {
		this.customAttributes = customAttributes;
	}

	/**
	 * Returns the value's text, or null when the field has no value.
	 */
	public String getCustomValueForFieldId(long customFieldId) {
		CustomValue customValue = getCustomValueObjectForFieldId(customFieldId);
		if (customValue != null) {
			return customValue.getValue();
		} else {
			return null;
		}
	}

	/**
	 * Reads the field directly so that a lookup does not create the map; null when there is no map
	 * or no entry.
	 */
	public CustomValue getCustomValueObjectForFieldId(long customFieldId) {
		if (customValueMap != null) {
			return getCustomValueMap().get(customFieldId);
		}
		return null;
	}

	public boolean containsCustomFieldValue(long customFieldId) {
		if (customValueMap != null && getCustomValueMap().containsKey(customFieldId)) {
			return true;
		}
		return false;
	}

	/**
	 * Keyed by the value's custom field id, so a second value for the same field replaces the
	 * first.
	 */
	public void addCustomValue(CustomValue customValue) {
		if (customValue != null) {
			getCustomValueMap().put(customValue.getCustomField().getId(), customValue);
		}
	}

	public void removeCustomValueForFieldId(long customFieldId) {
		Map<Long, CustomValue> customValueMap = getCustomValueMap();
		if (customValueMap == null) {
			return;
		}
		customValueMap.remove(customFieldId);
	}

	public void clearAllCustomValues() {
		getCustomValueMap().clear();
	}

	public void accept(RecipientVisitor visitor) {
	}

	/**
	 * Created on first use; clearAllCustomValues and addCustomValue rely on this.
	 */
	public Map<Long, CustomValue> getCustomValueMap() {
		if (customValueMap == null) {
			customValueMap = new HashMap<Long, CustomValue>();
		}
		return customValueMap;
	}

	public void setCustomValueMap(Map<Long, CustomValue> customValueMap) {
		this.customValueMap = customValueMap;
	}

	public void addCoverageSupervised(Group coverageSupervised) {
		Set<Group> coverages = getCoveragesSupervised();
		coverages.add(coverageSupervised);
	}

	public void removeCoverageSupervised(Group coverageSupervised) {
		getCoveragesSupervised().remove(coverageSupervised);
	}

	/**
	 * Support users are treated as supervising every coverage; for others, the supervised set
	 * decides.
	 */
	public boolean hasCoverageSupervised(Group testCoverage) {
		if (isSupportUser()) {
			return true;
		}
		Set<Group> coverages = getCoveragesSupervised();
		return coverages.contains(testCoverage);
	}

	public Set<Group> getCoveragesSupervised() {
		if (coveragesSupervised == null) {
			coveragesSupervised = new TreeSet<Group>();
		}
		return coveragesSupervised;
	}

	public void setCoveragesSupervised(Set<Group> coverages) {
		coveragesSupervised = coverages;
	}

	public void addDynamicTeamSupervised(DynamicTeam dynamicTeamSupervised) {
		Set<DynamicTeam> dynamicTeams = getDynamicTeamsSupervised();
		dynamicTeams.add(dynamicTeamSupervised);
	}

	public void removeDynamicTeamSupervised(DynamicTeam dynamicTeamSupervised) {
		Set<DynamicTeam> dynamicTeams = getDynamicTeamsSupervised();
		dynamicTeams.remove(dynamicTeamSupervised);
	}

	public boolean hasDynamicTeamSupervised(DynamicTeam testDynamicTeam) {
		Set<DynamicTeam> dynamicTeams = getDynamicTeamsSupervised();
		return dynamicTeams.contains(testDynamicTeam);
	}

	public Set<DynamicTeam> getDynamicTeamsSupervised() {
		if (dynamicTeamsSupervised == null) {
			dynamicTeamsSupervised = new HashSet<DynamicTeam>();
		}
		return dynamicTeamsSupervised;
	}

	public void setDynamicTeamsSupervised(Set<DynamicTeam> dynamicTeams) {
		dynamicTeamsSupervised = dynamicTeams;
	}

	public void addOwnedTeamTemplate(TeamTemplate ownedTeamTemplate) {
		Set<TeamTemplate> teamTemplates = getOwnedTeamTemplates();
		teamTemplates.add(ownedTeamTemplate);
	}

	public void removeOwnedTeamTemplate(TeamTemplate ownedTeamTemplate) {
		Set<TeamTemplate> teamTemplates = getOwnedTeamTemplates();
		teamTemplates.remove(ownedTeamTemplate);
	}

	public boolean hasOwnedTeamTemplate(TeamTemplate testTeamTemplate) {
		Set<TeamTemplate> teamTemplates = getOwnedTeamTemplates();
		return teamTemplates.contains(testTeamTemplate);
	}

	public Set<TeamTemplate> getOwnedTeamTemplates() {
		if (ownedTeamTemplates == null) {
			ownedTeamTemplates = new TreeSet<TeamTemplate>();
		}
		return ownedTeamTemplates;
	}

	public void setOwnedTeamTemplates(Set<TeamTemplate> templates) {
		ownedTeamTemplates = templates;
	}

	public Set<Person> getPersonsSupervised() {
		if (personsSupervised == null) {
			personsSupervised = new HashSet<Person>();
		}
		return personsSupervised;
	}

	public void setPersonsSupervised(Set<Person> personsSupervised) {
		this.personsSupervised = personsSupervised;
	}

	public void addPersonsSupervised(Person supervisee) {
		getPersonsSupervised().add(supervisee);
	}

	public void removeSupervisedPerson(Person supervisee) {
		getPersonsSupervised().remove(supervisee);
	}

	public Set<Person> getSupervisors() {
		if (supervisors == null) {
			supervisors = new HashSet<Person>();
		}
		return supervisors;
	}

	public void setSupervisors(Set<Person> supervisors) {
		this.supervisors = supervisors;
	}

	public boolean hasSupervisor(Person supervisor) {
		return getSupervisors().contains(supervisor);
	}

	public boolean isSupervisor(Person supervisee) {
		return getPersonsSupervised().contains(supervisee);
	}

	/**
	 * Keeps the same set object while making its contents equal the given collection: retainAll
	 * drops supervisors not listed, and addAll adds the new ones. For example, {A, B} with {B, C}
	 * becomes {B, C}.
	 */
	public void setSupervisorList(Collection<Person> supervisors) {
		getSupervisors().retainAll(supervisors);
		getSupervisors().addAll(supervisors);
	}

	public void addSupervisor(Person supervisor) {
		getSupervisors().add(supervisor);
	}

	public void addSupervisors(Collection<Person> supervisors) {
		getSupervisors().addAll(supervisors);
	}

	public void removeSupervisor(Person supervisor) {
		getSupervisors().remove(supervisor);
	}

	public void removeSupervisors(Collection<Person> supervisors) {
		getSupervisors().removeAll(supervisors);
	}

	/**
	 * Collects, without duplicates, the vacation replacements of every coverage this person
	 * supervises.
	 */
	public Collection<CoverageVacationReplacement> getAllCoverageVacationReplacementsISupervise() {
		Collection<CoverageVacationReplacement> coverageReplacements = new HashSet<CoverageVacationReplacement>();
		for (Group coverage : getCoveragesSupervised()) {
			coverageReplacements.addAll(coverage.getVacationReplacements());
		}
		return coverageReplacements;
	}

	/**
	 * The web credential must be an LDAP credential, or the cast throws. A domain set on the
	 * credential is checked with the organization's name; without one, the organization's own LDAP
	 * check is used.
	 */
	public boolean validateLDAP(String loginName, String unencryptedLDAPPassword) {
		LDAPCredential ldapCredential = (LDAPCredential) getWebCredential();
		if (ldapCredential.getOrgLDAP() != null) {
			OrgLDAP orgLDAP = ldapCredential.getOrgLDAP();
			return orgLDAP.validateLDAP(getOrganization().getName(), loginName, unencryptedLDAPPassword);
		}
		return getOrganization().validateLDAP(loginName, unencryptedLDAPPassword);
	}

	/**
	 * Notifiable only when the organization is active or a test organization, the site is active
	 * and the person is active. A current site is required.
	 */
	public boolean isNotifiable() {
		if ((!getOrganization().isActive() && !getOrganization().isTest()) || !getCurrentSite().isActive()
				|| !isActive()) {
			return false;
		}
		return true;
	}

	@Override
	public void setTargetName(String targetName) {
		if (targetName.indexOf("|") != -1) {
			throw new TelviRoIncompleteInitializationException(logString(LogMessages.INVALID_USER_ID));
		}
		super.setTargetName(targetName);
		if (getRecordedName() == null) {
			setRecordedName(targetName);
		}
	}

	/**
	 * Company admins keep their supervisions by default. Holding the GroupSupervisor or
	 * PersonSupervisor permission keeps the matching kind. The permissions are checked against the
	 * access service before the groups change.
	 */
	public boolean updateAdministrativeGroups(Collection<AdministrativeGroup> roles) {
		boolean removeSupervisedGroups = !isCompanyAdmin();
		boolean removeSupervisedPersons = !isCompanyAdmin();

		if (getAccessService().hasPermissionsForPerson(getId(), "ability.act.GroupSupervisor")) {
			removeSupervisedGroups = false;
		}
		if (getAccessService().hasPermissionsForPerson(getId(), "ability.act.PersonSupervisor")) {
			removeSupervisedPersons = false;
		}
		return updateAdministrativeGroups(roles, removeSupervisedGroups, removeSupervisedPersons);
	}

	/**
	 * Every supervised group is checked before anything is removed. If any group has only one
	 * supervisor, it returns false and leaves everything unchanged, so a group is never left
	 * unsupervised. Loops run over copies so they are not disturbed if the callees also edit this
	 * person's sets. In the end, only the viewable, non-admin groups are replaced by the given
	 * roles; admin groups stay.
	 */
	public boolean updateAdministrativeGroups(Collection<AdministrativeGroup> roles, boolean removeSupervisedGroups,
			boolean removeSupervisedPersons) {
		if (removeSupervisedGroups) {
			Set<Group> groups = new HashSet<Group>(getCoveragesSupervised());
			for (Group group : groups) {
				if (group.getSupervisors().size() == 1) {
					return false;
				}
			}
			for (Group group : groups) {
				group.removeSupervisor(this);
			}
		}

		if (removeSupervisedPersons) {
			Set<Person> supervisees = new HashSet<Person>(getPersonsSupervised());
			for (Person supervisee : supervisees) {
				supervisee.removeSupervisor(this);
			}
		}

		Collection<AdministrativeGroup> viewableRoles = getViewableAdministrativeGroups();
		getAdministrativeGroups().removeAll(viewableRoles);
		getAdministrativeGroups().addAll(roles);

		return true;
	}

	/**
	 * Unlinks this person from the other side of every relation: supervisees, template
	 * memberships, favourites held by others, supervised groups, dynamic teams and scenarios, and
	 * both directions of vacation replacements. The person's own supervisors set is simply
	 * cleared.
	 */
	public void removeAssociations() {
		getSupervisors().clear();
		Set<Person> supervisees = new HashSet<Person>(getPersonsSupervised());
		for (Person supervisee : supervisees) {
			supervisee.removeSupervisor(this);
		}
		removeTeamTemplateUser();
		removeFavoriteMemberships();
		removeGroupSupervisor();
		removeDynamicTeamSupervisor();
		removeScenarioSupervisor();
		removeTargetVacationReplacements();
		removeVacationReplacements();
	}

	/**
	 * Only native credentials expire; a missing or non-native credential never does. A native
	 * credential with no change time counts as expired. A policy period below 1 day disables
	 * expiry. Otherwise the credential has expired when it was last changed before now minus the
	 * period: with a 90-day period, a change 100 days ago has expired and one 30 days ago has not.
	 */
	public boolean hasCredentialExpired() {
		if (webCredential == null) {
			return false;
		} else if (webCredential.getType() != CredentialType.NATIVE) {
			return false;
		} else if (webCredential.getLastChangeTime() == null) {
			return true;
		} else if (getOrganization().getPasswordPolicy().getExpiryPeriod() < 1) {
			return false;
		} else {
			int expiryPeriod = (int) getOrganization().getPasswordPolicy().getExpiryPeriod();
			Date lastChange = webCredential.getLastChangeTime();
			Calendar oldestValid = Calendar.getInstance();
			oldestValid.add(Calendar.DAY_OF_MONTH, -expiryPeriod);
			Date oldestValidDate = oldestValid.getTime();
			return oldestValidDate.after(lastChange);
		}
	}

	public long getDaysUntilCredentialExpires() {
		return daysUntilCredentialExpires();
	}

	/**
	 * Returns 0 when the policy period is below 1. Otherwise it subtracts whole-day counts since
	 * the epoch, truncated in UTC. With a 30-day period and a change 10 days ago, the cutoff is 30
	 * days back, so 20 is returned. An expired credential gives a negative number. A web
	 * credential with a change time is required.
	 */
	public long daysUntilCredentialExpires() {
		int expiryPeriod = (int) getOrganization().getPasswordPolicy().getExpiryPeriod();
		if (getOrganization().getPasswordPolicy().getExpiryPeriod() < 1) {
			return 0;
		} else {
			Date lastChange = webCredential.getLastChangeTime();
			Calendar oldestValid = Calendar.getInstance();
			oldestValid.add(Calendar.DAY_OF_MONTH, -expiryPeriod); // Our oldest
																	// valid
																	// credential
			Date oldestValidDate = oldestValid.getTime();
			long oldest = oldestValidDate.getTime();
			long last = lastChange.getTime();
			oldest /= 24 * 60 * 60 * 1000;
			last /= 24 * 60 * 60 * 1000;
			return last - oldest;
		}
	}

	/**
	 * Null for non-native credentials. A web credential must exist.
	 */
	public Set<HistoricalCredential> getHistoricalCredentials() {
		if (webCredential.getType() != CredentialType.NATIVE) {
			return null;
		}
		return ((NativeCredential) webCredential).getHistoricalCredentials();
	}

	public Set<FastAccessScenario> getFastAccessScenarios() {
		if (fastAccessScenarios == null) {
			fastAccessScenarios = new HashSet<FastAccessScenario>();
		}
		return fastAccessScenarios;
	}

	public void setFastAccessScenarios(Set<FastAccessScenario> scenarios) {
		this.fastAccessScenarios = scenarios;
	}

	/**
	 * Validates every scenario before changing anything. A scenario the person does not already
	 * hold is refused if its number is taken, judged against the current set, which still includes
	 * scenarios about to be dropped. For example, holding number 1 for scenario X and passing
	 * number 1 for Y throws. Then retainAll and addAll make the set equal the input.
	 */
	public void setModifiedFastAccessScenarios(Set<FastAccessScenario> scenarios) {
		for (FastAccessScenario scenario : scenarios) {
			if (!hasFastAccessScenario(scenario) && hasFastAccessScenario(scenario.getFastAccessNumber())) {
				throw new TelviRoCouldNotAddException(logString(LogMessages.INVALID_ADD_FSC,
						scenario.getOwner().getFullName(), scenario.getFastAccessNumber()));
			}
		}
		getFastAccessScenarios().retainAll(scenarios);
		getFastAccessScenarios().addAll(scenarios);
	}// setModifiedFastAccessScenarios

	/**
	 * Refuses incomplete scenarios, and any scenario whose number this person already uses, so
	 * each fast access number appears once per person.
	 */
	public void addFastAccessScenario(FastAccessScenario fastAccessScenario) {
		if (!fastAccessScenario.isComplete()) {
			throw new TelviRoIncompleteInitializationException(logString(LogMessages.INVALID_ADD_FSC2SC));
		}
		if (hasFastAccessScenario(fastAccessScenario.getFastAccessNumber())) {
			throw new TelviRoCouldNotAddException(logString(LogMessages.INVALID_ADD_FSC,
					fastAccessScenario.getOwner().getFullName(), fastAccessScenario.getFastAccessNumber()));
		}
		getFastAccessScenarios().add(fastAccessScenario);
	}// addFastAccessScenario

	/**
	 * Builds the scenario with this person as owner and passes it through addFastAccessScenario,
	 * so the same completeness and number checks apply.
	 */
	public void addFastAccessScenario(int fastAccessNumber, Scenario scenario) {
		FastAccessScenario fastAccessScenario = new FastAccessScenarioImpl();
		fastAccessScenario.setFastAccessNumber(fastAccessNumber);
		fastAccessScenario.setOwner(this);
		fastAccessScenario.setScenario(scenario);
		this.addFastAccessScenario(fastAccessScenario);
	}// addFastAccessScenario

	public boolean hasFastAccessScenario(int fastAccessNumber) {
		for (FastAccessScenario fastAccessScenario : getFastAccessScenarios()) {
			if (fastAccessScenario.getFastAccessNumber() == fastAccessNumber) {
				return true;
			}
		}
		return false;
	}// hasFastAccessScenario

	public boolean hasFastAccessScenario(FastAccessScenario fastAccessScenario) {
		Set<FastAccessScenario> fastAccessScenarios = getFastAccessScenarios();
		return fastAccessScenarios.contains(fastAccessScenario);
	}// hasFastAccessScenario

	/**
	 * Builds a probe scenario and tests membership with it, so the answer depends on how
	 * FastAccessScenarioImpl defines equality.
	 */
	public boolean hasFastAccessScenario(int fastAccessNumber, Scenario scenario) {
		FastAccessScenario fastAccessScenario = new FastAccessScenarioImpl();
		fastAccessScenario.setFastAccessNumber(fastAccessNumber);
		fastAccessScenario.setOwner(this);
		fastAccessScenario.setScenario(scenario);
		return hasFastAccessScenario(fastAccessScenario);
	}// hasFastAccessScenario

	public void removeFastAccessScenario(FastAccessScenario fastAccessScenario) {
		getFastAccessScenarios().remove(fastAccessScenario);
	}// removeFastAccessScenario

	public Set<Scenario> getSupervisedScenarios() {
		if (supervisedScenarios == null) {
			supervisedScenarios = new TreeSet<Scenario>();
		}
		return supervisedScenarios;
	}// getSupervisedScenarios

	public void setSupervisedScenarios(Set<Scenario> scenarios) {
		this.supervisedScenarios = scenarios;
	}// setSupervisedScenarios

	public static Comparator<Person> getDefaultComparator() {
		return new DefaultPersonComparator();
	}

	public static Comparator<Person> getPersonTargetNameComparator() {
		return new PersonTargetNameComparator();
	}

	public static Comparator<Person> getPersonSiteComparator() {
		return new PersonSiteComparator();
	}

	public static Comparator<Person> getPersonPreferredTimezoneComparator() {
		return new PersonPreferredTimezoneComparator();
	}

	public Long getWebUpdated() {
		return webUpdated;
	}

	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}

	@Override
	protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients) {
		boolean result = isNotifiable();

		if (result) {
			result = false;
			for (Device device : getOwnedDevices()) {
				if (device.isNotificationReachable(reason, checkedRecipients)) {
					result = true;
					break;
				}
			}
		}

		if (!result) {
			reason.setLength(0);
			reason.append(logString(LogMessages.PERSON_INVALID_NOW));
		}

		return result;
	}

	@Override
	protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients,
			Date checkTime) {
		boolean result = isNotifiable();

		if (result) {
			result = false;
			for (Device device : getOwnedDevices()) {
				if (device.isNotificationReachable(reason, checkedRecipients, checkTime)) {
					result = true;
					break;
				}
			}
		}

		if (!result) {
			reason.setLength(0);
			reason.append(logString(LogMessages.PERSON_INVALID_NOW));
		}

		return result;
	}

	@Override
	public void setIsDeleted(boolean isDeleted) {
		super.setIsDeleted(isDeleted);

		if (isDeleted == true) {
			removeAssociations();

			setCurrentSite(null);
			setPreferredLanguage(null);
			setPreferredTimezone(null);
			setPhoneCredential(null);
			setWebCredential(null);
			getAdministrativeGroups().clear();
			getActualFavouritePersons().clear();
			getActualFavouriteCoverages().clear();
			getCustomAttributes().clear();
			getCustomValueMap().clear();
			getOwnedTeamTemplates().clear();
			getFastAccessScenarios().clear();
			getSupervisors().clear();
			getVacationReplacements().clear();
		}
	}

	public Set<TeamTemplate> getTeamTemplateMemberships() {
		if (teamTemplateMemberships == null) {
			teamTemplateMemberships = new HashSet<TeamTemplate>();
		}
		return teamTemplateMemberships;
	}

	public void setTeamTemplateMemberships(Set<TeamTemplate> teamTemplateMemberships) {
		this.teamTemplateMemberships = teamTemplateMemberships;
	}

	public Set<Person> getFavouriteMemberships() {
		if (favouriteMemberships == null) {
			favouriteMemberships = new HashSet<Person>();
		}
		return favouriteMemberships;
	}

	public void setFavouriteMemberships(Set<Person> favouriteMemberships) {
		this.favouriteMemberships = favouriteMemberships;
	}

	/**
	 * Each template removes this person through removeMember, working from a copy of the
	 * membership set.
	 */
	private void removeTeamTemplateUser() {
		Set<TeamTemplate> templates = new HashSet<TeamTemplate>(getTeamTemplateMemberships());
		for (TeamTemplate template : templates) {
			template.removeMember(this);
		}
	}

	/**
	 * Asks every person who holds this one as a favourite to drop it, working from a copy of the
	 * set.
	 */
	private void removeFavoriteMemberships() {
		Set<Person> memberships = new HashSet<Person>(getFavouriteMemberships());
		for (Person user : memberships) {
			user.removeFavouritePerson(this);
		}
	}

	/**
	 * Edits each group's supervisor set directly. Unlike updateAdministrativeGroups, it does not
	 * refuse when this person is a group's only supervisor.
	 */
	private void removeGroupSupervisor() {
		Set<Group> groups = new HashSet<Group>(getCoveragesSupervised());
		for (Group group : groups) {
			group.getSupervisors().remove(this);
		}
	}

	private void removeDynamicTeamSupervisor() {
		Set<DynamicTeam> teams = new HashSet<DynamicTeam>(getDynamicTeamsSupervised());
		for (DynamicTeam team : teams) {
			team.removeSupervisor(this);
		}
	}

	private void removeScenarioSupervisor() {
		Set<Scenario> scenarios = new HashSet<Scenario>(getSupervisedScenarios());
		for (Scenario scenario : scenarios) {
			scenario.removeSupervisor(this);
		}
	}

	/**
	 * For each replacement in which this person stands in, removes it from the vacationer's source
	 * set and from this person's target set, so both sides agree.
	 */
	private void removeTargetVacationReplacements() {
		Set<VacationReplacement> replacements = new HashSet<VacationReplacement>(getTargetVacationReplacements());
		for (VacationReplacement replacement : replacements) {
			replacement.getVacationer().removeVacationReplacement(replacement);
			removeTargetVacationReplacement(replacement);
		}
	}

	/**
	 * The reverse direction: each replacement is removed from the replacing person's target set
	 * and from this person's source set.
	 */
	private void removeVacationReplacements() {
		Set<VacationReplacement> replacements = new HashSet<VacationReplacement>(getVacationReplacements());
		for (VacationReplacement replacement : replacements) {
			replacement.getReplacement().removeTargetVacationReplacement(replacement);
			removeVacationReplacement(replacement);
		}
	}

	/**
	 * A missing credential counts as modified, as does one that reports a change.
	 */
	public boolean isWebCredentialModified() {
		if (getWebCredential() == null || getWebCredential().isModified()) {
			return true;
		}
		return false;
	}

	public boolean isPhoneCredentialModified() {
		if (getPhoneCredential() == null || getPhoneCredential().isModified()) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the modified flag on whichever credentials exist.
	 */
	public void clearCredentialsModified() {
		if (getWebCredential() != null) {
			getWebCredential().clearModified();
		}
		if (getPhoneCredential() != null) {
			getPhoneCredential().clearModified();
		}
	}

	public Person getReplacement() {
		return replacement;
	}

	public void setReplacement(Person replacement) {
		this.replacement = replacement;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	/**
	 * Stamps the last login with the current time.
	 */
	public void updateLastLogin() {
		setLastLogin(new Date());
	}

	public Date getLockOutTime() {
		return lockOutTime;
	}

	public void setLockOutTime(Date lockOutTime) {
		this.lockOutTime = lockOutTime;
	}

	public void updateLockOutTime() {
		setLockOutTime(new Date());
	}

	public AccessService getAccessService() {
		return accessService;
	}

	public void setAccessService(AccessService accessService) {
		this.accessService = accessService;
	}

	public int getLockOutCounter() {
		return lockOutCounter;
	}

	public void setLockOutCounter(int lockOutCounter) {
		this.lockOutCounter = lockOutCounter;
	}

	/**
	 * Locked only while a lockout time is set. The policy duration is in minutes, converted to
	 * milliseconds. A duration of 0 keeps the account locked until resetLockedOut. With 15
	 * minutes, a lockout 10 minutes ago is still active and one 20 minutes ago has expired. The
	 * counter is not consulted here.
	 */
	public boolean isLockedOut() {
		OrgPasswordPolicy policy = getOrganization().getPasswordPolicy();

		if (getLockOutTime() != null) {
			long now = new Date().getTime();
			long lockoutTime = getLockOutTime().getTime();
			long lockoutMS = policy.getLockoutDuration() * 60 * 1000;

			//if duration is set to 0 the account stays locked until it is reset
			if (lockoutMS == 0) {
				return true;
			}

			if ((now - lockoutTime) < lockoutMS) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Clears both the time and the counter, ending any lockout, including the indefinite one.
	 */
	public void resetLockedOut() {
		setLockOutTime(null);
		setLockOutCounter(0);
	}


/**
 * Orders persons by organization name, case-sensitively. Both persons must have an organization,
 * and a null person throws ClassCastException.
 */
public  static class PersonOrganizationComparator implements Comparator<Person> {

	public int compare(Person o1, Person o2) {
		if (o1 == null || o2 == null) {
    		throw new ClassCastException(new LogProxy(PersonImpl.PersonPreferredTimezoneComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
		}
		return o1.getOrganization().getName().compareTo(o2.getOrganization().getName());
	}

}
}
