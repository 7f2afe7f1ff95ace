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
import com.mitebex.apex.model.location.OrgLDAPDomain;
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
import com.mitebex.foundation.log.LogProxy;

/**
 * PersonImpl The User model object.
 */
@Configurable("personImpl")
public class PersonImpl extends GroupableRecipientImpl implements Person 
{

    private String firstName;

    private String lastName;

    private String recordedName;

    private WebCredential webCredential;

    private PhoneCredential phoneCredential;

    private Site currentSite;

    private OrgLanguage preferredLanguage;

    private OrgTimeZone preferredTimezone;

    private Set<Device> ownedDevices = new HashSet<Device>();

    private Set<AdministrativeGroup> adminGroups;
    
    private boolean authenticated = false;
    
    private boolean hasMobileAccess = false;

    private Status status = Status.ACTIVE;

    /**
     * {@link Set} of {@link VacationReplacement}s in which this PersonImpl is a
     * vacationer.
     */
    private Set<VacationReplacement> sourceVacationReplacements;

    /**
     * {@link Set} of {@link VacationReplacement}s in which this PersonImpl is a
     * target.
     */
    private Set<VacationReplacement> targetVacationReplacements;

    private List<FavouritePerson> actualFavouritePersons;

    private List<FavouriteCoverage> actualFavouriteCoverages;

    private Collection<Attribute> customAttributes;

    private Map<Long, CustomValue> customValueMap;

    private Set<Group> coveragesSupervised;

    private Set<DynamicTeam> dynamicTeamsSupervised;

    private Set<TeamTemplate> ownedTeamTemplates;

    private Set<TeamTemplate> teamTemplateMemberships;

    private Set<Person> favouriteMemberships;

    private Set<FastAccessScenario> fastAccessScenarios;

    private Set<Scenario> supervisedScenarios;

    private Set<Person> supervisors;

    private Set<Person> personsSupervised;

    /**
     * The {@link Person} designated to use this {@link Person}'s notification
     * preferences while their preferences are disabled.
     */
    private transient Person replacement;

    private Long webUpdated;

    private Date lastLogin;

    // the time of the last lockout
    private Date lockOutTime;

    // the count of the amount of failed login attempts
    private int lockOutCounter = 0;

    private AccessService accessService;

    private static int MAX_FAVOURITE_PERSONS = 20;

    private static int MAX_FAVOURITE_COVERAGES = 20;

    // XOR key used to decode the encoded string constants
    private static final int[] STRING_KEY = { 87, 100, 125, 24, 14 };

    private static final String[] STRINGS;

    static
    {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            STRINGS[i] = decodeString(encoded[i]);
        }
    }

    /**
     * Decodes an encoded string constant.
     */
    private static String decodeString(String value)
    {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char) (chars[i] ^ STRING_KEY[i % STRING_KEY.length]);
        }
        return new String(chars).intern();
    }

    /**
     * Constructor
     */
    public PersonImpl()
    {
        this.setCategory(RecipientCategory.PERSON);
    }

    /**
     * Constructor
     * @param person The {@link Person} to use as a template for some defaults.
     */
    public PersonImpl(Person person)
    {
        // set defaults
        setCurrentSite(person.getCurrentSite());
        setPreferredLanguage(getCurrentSite().getLanguage());
        setPreferredTimezone(getCurrentSite().getTimezone());
        setOrganization(person.getOrganization());
        setCategory(RecipientCategory.PERSON);

        if (person.hasPermission(STRINGS[10])) addSupervisor(person);
    }

    /**
     * Constructor
     * @param person The {@link Person} to use as a template for some defaults.
     * @param all If everything should be copied.
     */
    public PersonImpl(Person person, boolean all)
    {
        super();

        // set defaults
        setCurrentSite(person.getCurrentSite());
        setPreferredLanguage(getCurrentSite().getLanguage());
        setPreferredTimezone(getCurrentSite().getTimezone());
        setOrganization(person.getOrganization());
        setCategory(RecipientCategory.PERSON);

        for (AdministrativeGroup group : person.getAdminAdministrativeGroups())
        {
            addAdministrativeGroup(group);
        }
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addOwnedDevice(com.mitebex.apex.model.Device)
     */
    public void addOwnedDevice(Device device)
    {
        ensureValidParameter(device);
        if (this.hasOwnedDevice(device))
        {
            throw new TelviRoCouldNotAddException(logString(LogMessages.INVALID_DEV_ID, device.getId()));
        }
        getOwnedDevices().add(device);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#removeOwnedDevice(com.mitebex.apex.model.Device)
     */
    public void removeOwnedDevice(Device device)
    {
        if (device == null)
        {
            throw new TelviRoCouldNotRemoveException(logString(LogMessages.INVALID_DEV_REMOVE));
        }
        if (!this.hasOwnedDevice(device))
        {
            throw new TelviRoCouldNotRemoveException(logString(LogMessages.INVALID_DEV_NAME, device.getTargetName()));
        }
        getOwnedDevices().remove(device);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#hasOwnedDevice(com.mitebex.apex.model.Device)
     */
    public boolean hasOwnedDevice(Device device)
    {
        if (device == null)
        {
            throw new TelviRoNotFoundException(logString(LogMessages.INVALID_DEV_SECH));
        }
        return getOwnedDevices().contains(device);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#isInActiveSite()
     */
    public boolean isInActiveSite()
    {
        if ((getCurrentSite() == null) || !getCurrentSite().isActive())
        {
            return false;
        }
        return true;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#isInActiveOrganization()
     */
    public boolean isInActiveOrganization()
    {
        return getOrganization().isActive();
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#isInAssignedOrganization()
     */
    public boolean isInAssignedOrganization()
    {
        return getOrganization().isAssigned();
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#isInMaintenanceOrganization()
     */
    public boolean isInMaintenanceOrganization()
    {
        return getOrganization().isMaintenace();
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#isInTestOrganization()
     */
    public boolean isInTestOrganization()
    {
        return getOrganization().isTest();
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#isInTerminatedOrganization()
     */
    public boolean isInTerminatedOrganization()
    {
        return getOrganization().isTerminated();
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getOwnedDevice(java.lang.String)
     */
    public Device getOwnedDevice(String notificationTargetName)
    {
        for (Device device : getOwnedDevices())
        {
            if (device.getNotificationTargetName().equals(notificationTargetName))
            {
                return device;
            }
        }

        return null;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#hasOwnedDevice(int)
     */
    public boolean hasOwnedDevice(int deviceId)
    {
        Set<Device> set = this.getOwnedDevices();
        if (set == null) throw new TelviRoCouldNotRemoveException(logString(LogMessages.INVALID_DEVL_REMOVE));
        for (Device dev : set)
        {
            if (dev != null && dev.getId() == deviceId) return true;
        }
        return false;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getOwnedDeviceIds()
     */
    public List<Long> getOwnedDeviceIds()
    {
        Set<Device> set = this.getOwnedDevices();

        // Empty collections are not null.
        List<Long> list = new ArrayList<Long>();

        for (Device dev : set)
        {
            if (dev != null) list.add(Long.valueOf(dev.getId()));
        }
        return list;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getOwnedDeviceNames()
     */
    public List<String> getOwnedDeviceNames()
    {
        Set<Device> set = this.getOwnedDevices();

        // Empty collections are not null.
        List<String> list = new ArrayList<String>();

        for (Device dev : set)
        {
            if (dev != null && dev.getName() != null) list.add(dev.getName());
        }
        return list;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getOwnedOrgDeviceNames()
     */
    public Collection<OrgDeviceName> getOwnedOrgDeviceNames()
    {
        Collection<OrgDeviceName> deviceNames = new TreeSet<OrgDeviceName>();
        for (Device device : getOwnedDevices())
        {
            if (device != null && device.getDeviceName() != null)
                deviceNames.add(device.getDeviceName());
        }
        return deviceNames;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getOrderedOwnedDevices()
     */
    public List<Device> getOrderedOwnedDevices()
    {
        Set<Device> devices = this.getOwnedDevices();
        List<Device> list = new ArrayList<Device>();
        list.addAll(devices);

        Collections.sort(list, new DeviceSequenceComparator());

        int i = 0;
        for (Device device : list)
        {
            device.setSequence(i++);
        }
        return list;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getNextDeviceSequenceNumber()
     */
    public int getNextDeviceSequenceNumber()
    {
        int last = -1;
        for (Device device : this.getOwnedDevices())
        {
            if (last < device.getSequence()) last = device.getSequence();
        }
        return last + 1;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getWebCredentialType()
     */
    public CredentialType getWebCredentialType()
    {
        if (this.getWebCredential() == null) return null;
        return this.getWebCredential().getType();
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#setWebCredentialType(com.mitebex.apex.model.CredentialType)
     */
    public void setWebCredentialType(CredentialType type)
    {
        WebCredential credential = this.getWebCredential();
        // ensure a credential is initialized 
        // and a new credential is created if the type is changed
        if (credential == null)
        {
            if (type == CredentialType.LDAP)
            {
                this.setWebCredential(this.getNewLDAPCredential());
            }
            else
            {
                this.setWebCredential(this.getNewNativeCredential());
            }
        }
        else
        {
            if (credential.getType() != type)
            {
                if (type == CredentialType.LDAP)
                {
                    this.setWebCredential(this.getNewLDAPCredential(credential));
                }
                else
                {
                    this.setWebCredential(this.getNewNativeCredential(credential));
                }
            }
        }
    }

    /**
     * Returns true if this user is authenticated.
     * @return True if this user is authenticated; false otherwise.
     */
    public boolean isAuthenticated()
    {
        return authenticated;
    }

    /**
     * Sets the authentication state for this user.
     * @param authenticated
     */
    public void setAuthenticated(boolean authenticated)
    {
        this.authenticated = authenticated;
    }
    
    public boolean getHasMobileAccess()
    {
        return hasMobileAccess;
    }
    
    public void setHasMobileAccess(boolean hasMobileAccess)
    {
        this.hasMobileAccess = hasMobileAccess;
    }

    public boolean hasPermission(String permission)
    {
        return getAccessService().hasPermissionsForPerson(getId(), permission);
    }
    
    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getCurrentSite()
     */
    public Site getCurrentSite()
    {
        return currentSite;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getCurrentSiteId()
     */
    public long getCurrentSiteId()
    {
        if (this.getCurrentSite() == null) return 0;
        return this.getCurrentSite().getId();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getCurrentCountryId()
     */
    public long getCurrentCountryId()
    {
        if (this.getCurrentSite() == null) return 0;
        return this.getCurrentSite().getCountryId();
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#setCurrentSite(com.mitebex.apex.model.location.Site)
     */
    public void setCurrentSite(Site currentSite)
    {
        this.currentSite = currentSite;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getFirstName()
     */
    public String getFirstName()
    {
        return firstName;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#setFirstName(java.lang.String)
     */
    public void setFirstName(String firstName)
    {
        checkLength(STRINGS[8], firstName, null, 100);

        this.firstName = firstName;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getWebCredential()
     */
    public WebCredential getWebCredential()
    {
        return webCredential;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#setWebCredential(com.mitebex.apex.model.WebCredential)
     */
    public void setWebCredential(WebCredential webCredential)
    {
        this.webCredential = webCredential;
    }

    /**
     * Gets the PhoneCredential object.
     * @return The PhoneCredential object.
     */
    public PhoneCredential getPhoneCredential()
    {
        return phoneCredential;
    }

    /**
     * Sets the PhoneCredential object.
     * @param phoneCredential The PhoneCredential object.
     */
    public void setPhoneCredential(PhoneCredential phoneCredential)
    {
        this.phoneCredential = phoneCredential;
    }

    /**
     * This method fills in any empty credentials with defaults. The default
     * web access type is native and the default login is the target name. The
     * default password is random. This method ensures an established
     * set of credentials.
     */
    public void ensureCredentials()
    {
        // ensure a web credential exists and has valid values
        if (webCredential == null)
        {
            this.setWebCredential(this.getNewNativeCredential());
        }

        // ensure valid web login string
        if (StringUtility.isEmptyString(this.getWebLogin()))
        {
            this.setWebLogin(this.getTargetName());
        }

        // ensure valid web password string
        if (StringUtility.isEmptyString(this.getWebPassword()))
        {
            this.setWebPassword(RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom()));
        }
    }

    /**
     * Creates a new native web credential for this person.
     */
    private WebCredential getNewNativeCredential()
    {
        WebCredential c = new NativeCredentialImpl(this);
        c.setLastChangeTime(null);
        return c;
    }

    /**
     * Creates a new LDAP web credential for this person.
     */
    private WebCredential getNewLDAPCredential()
    {
        WebCredential c = new LDAPCredentialImpl(this);
        c.setLastChangeTime(null);
        return c;
    }

    /**
     * Creates a new LDAP web credential from the given credential.
     */
    private WebCredential getNewLDAPCredential(WebCredential credential)
    {
        return new LDAPCredentialImpl(credential);
    }

    /**
     * Creates a new native web credential from the given credential.
     */
    private WebCredential getNewNativeCredential(WebCredential credential)
    {
        return new NativeCredentialImpl(credential);
    }

    /**
     * Creates and returns a new generic PhoneCredential.
     * @return A new generic PhoneCredential.
     */
    private PhoneCredential getNewPhoneCredential()
    {
        PhoneCredential c = new PhoneCredentialImpl(this);
        c.setName(null);
        c.setCredential(null);
        c.setLastChangeTime(null);
        return c;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#initializeWebCredential()
     */
    public void initializeWebCredential()
    {
        setWebCredential(getNewNativeCredential());
    }

    /**
     * Initializes/clears the phone credential.
     */
    public void initializePhoneCredential()
    {
        setPhoneCredential(getNewPhoneCredential());
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getWebLogin()
     */
    public String getWebLogin()
    {
        if (this.getWebCredential() == null) return null;
        return this.getWebCredential().getName();
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#setWebLogin(java.lang.String)
     */
    public void setWebLogin(String value)
    {
        this.getWebCredential().setName(value);
        this.getWebCredential().setNameLower(getWebLogin() != null ? getWebLogin().toLowerCase() : null);
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getLowerWebLogin()
     */
    public String getLowerWebLogin()
    {
        if (this.getWebCredential() == null) return null;
        return this.getWebCredential().getNameLower();
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#setLDAPDomain(com.mitebex.apex.model.location.OrgLDAPDomain)
     */
    public void setLDAPDomain(OrgLDAPDomain domain)
    {
        // LDAP can be null (for example if the user is in a test or unassigned org).
        // allow the user's ldapDomain to blank out
        WebCredential credential = this.getWebCredential();
        if (credential != null && this.getWebCredentialType() == CredentialType.LDAP)
        {
            ((LDAPCredential) credential).setOrgLDAPDomain(domain);
        }
        else
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DEVL_LDAP));
        }
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getLDAPDomain()
     */
    public OrgLDAPDomain getLDAPDomain()
    {
        // LDAP can be null (for example if the user is in a test or unassigned org).
        WebCredential credential = this.getWebCredential();
        if (credential != null && credential instanceof LDAPCredential)
        {
            return ((LDAPCredential) credential).getOrgLDAPDomain();
        }

        return null;
    }

    public void setLowerWebLogin(String string)
    {
        this.getWebCredential().setNameLower(string);
    }

    public String getWebPassword()
    {
        if (this.getWebCredential() == null) return null;
        return this.getWebCredential().getCredential();
    }

    public void setWebPassword(String value)
    {
        this.setWebPassword(value, true);
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#setWebPassword(java.lang.String, boolean)
     */
    public void setWebPassword(String value, boolean encrypt)
    {
        // sanity check
        if (StringUtility.isEmptyString(value))
        {
            value = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
        }

        // encrypt the password
        if (encrypt)
        {
            // Generate the credential salt
            byte[] bytes = this.getWebCredential().getSaltBytes();
            if (bytes == null)
            {
                bytes = StringUtility.generateSaltBytes();
                this.getWebCredential().setSaltBytes(bytes);
            }
            String encryptedPassword = StringUtility.encrypt(value, bytes);

            // ensure change
            this.getWebCredential().setCredential(encryptedPassword);
        }
        else
        {
            this.getWebCredential().setCredential(value);
        }
        this.setWebPasswordChange(new Date());
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getWebPasswordChange()
     */
    public Date getWebPasswordChange()
    {
        if (this.getWebCredential() == null)
        {
            return null;
        }
        return this.getWebCredential().getLastChangeTime();
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#setWebPasswordChange(java.util.Date)
     */
    public void setWebPasswordChange(Date date)
    {
        this.getWebCredential().setLastChangeTime(date);
    }

    /**
     * Gets the phone login.
     * @return A String representation.
     */
    public String getPhoneLogin()
    {
        if (this.getPhoneCredential() == null)
            return null;
        return this.getPhoneCredential().getName();
    }

    public void setPhoneLogin(String value)
    {
        if (this.getPhoneCredential() == null)
        {
            this.setPhoneCredential(this.getNewPhoneCredential());
        }
        this.getPhoneCredential().setName(value);
    }

    public String getPhonePassword()
    {
        if (this.getPhoneCredential() == null) return null;
        return this.getPhoneCredential().getCredential();
    }

    public void setPhonePassword(String value)
    {
        this.setPhonePassword(value, true);
    }

    public void setPhonePassword(String value, boolean encrypt)
    {
        if (this.getPhoneCredential() == null)
        {
            this.setPhoneCredential(this.getNewPhoneCredential());
        }

        if (encrypt)
        {
            // Generate the credential salt
            byte[] bytes = this.getPhoneCredential().getSaltBytes();
            if (bytes == null)
            {
                bytes = StringUtility.generateSaltBytes();
                this.getPhoneCredential().setSaltBytes(bytes);
            }

            // Encrypt the credential

            // ensure a change in the encrypted value
            String encryptedPassword = StringUtility.encrypt(value, bytes);
            this.getPhoneCredential().setCredential(encryptedPassword);
        }
        else
        {
            // ensure a change
            this.getPhoneCredential().setCredential(value);
        }
        this.getPhoneCredential().setLastChangeTime(new Date());
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getStatus()
     */
    public Status getStatus()
    {
        return status;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#setStatus(com.mitebex.apex.model.Status)
     */
    public void setStatus(Status status)
    {
        this.status = status;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getAdministrativeGroups()
     */
    public Set<AdministrativeGroup> getAdministrativeGroups()
    {
        if (adminGroups == null)
        {
            this.setAdministrativeGroups(new HashSet<AdministrativeGroup>());
        }
        return adminGroups;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getAdminAdministrativeGroups()
     */
    public Collection<AdministrativeGroup> getAdminAdministrativeGroups()
    {
        Collection<AdministrativeGroup> groups = new HashSet<AdministrativeGroup>();

        for (AdministrativeGroup group : this.getAdministrativeGroups())
        {
            if (!group.isCompanyAdmin() && !group.isSuperAdmin())
                continue;
            groups.add(group);
        }
        return groups;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getViewableAdministrativeGroups()
     */
    public Set<AdministrativeGroup> getViewableAdministrativeGroups()
    {
        Set<AdministrativeGroup> groups = new TreeSet<AdministrativeGroup>();

        for (AdministrativeGroup group : getAdministrativeGroups())
        {
            if (group.isCompanyAdmin() || group.isSuperAdmin())
                continue;
            groups.add(group);
        }

        return groups;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getAdministrativeGroupsIterator()
     */
    public Iterator<AdministrativeGroup> getAdministrativeGroupsIterator()
    {
        return getAdministrativeGroups().iterator();
    }

    /**
     * Gets the administrative groups whose subscriptions are managed by any of
     * this person's administrative groups.
     */
    public Collection<AdministrativeGroup> getManagedSubscriptionAdminGroups()
    {
        Collection<AdministrativeGroup> sas = new HashSet<AdministrativeGroup>();
        for (Iterator<AdministrativeGroup> it = this.getAdministrativeGroups().iterator(); it.hasNext();)
        {
            AdministrativeGroup ag = it.next();
            sas.addAll(ag.getManagedSubscriptionAdminGroups());
        }

        return sas;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#hasManageSubscriptionsAdminGroupPermission(com.mitebex.apex.access.AdministrativeGroup)
     */
    public boolean hasManageSubscriptionsAdminGroupPermission(AdministrativeGroup otherGroup)
    {
        for (Iterator<AdministrativeGroup> it = this.getAdministrativeGroups().iterator(); it.hasNext();)
        {
            AdministrativeGroup group = it.next();
            if (group.hasManageSubscriptionsAdminGroupPermission(otherGroup)) return true;
        }

        return false;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#setAdministrativeGroups(java.util.Set)
     */
    public void setAdministrativeGroups(Set<AdministrativeGroup> groups)
    {
        this.adminGroups = groups;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addAdministrativeGroup(com.mitebex.apex.access.AdministrativeGroup)
     */
    public void addAdministrativeGroup(AdministrativeGroup group)
    {
        getAdministrativeGroups().add(group);
    }

    public void addAllAdministrativeGroups(Collection<AdministrativeGroup> groups)
    {
        this.getAdministrativeGroups().addAll(groups);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#removeAdministrativeGroup(com.mitebex.apex.access.AdministrativeGroup)
     */
    public void removeAdministrativeGroup(AdministrativeGroup group)
    {
        getAdministrativeGroups().remove(group);
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#removeAdministrativeGroup(long)
     */
    public void removeAdministrativeGroup(long groupId)
    {
        for (Iterator<AdministrativeGroup> it = this.getAdministrativeGroupsIterator(); it.hasNext();)
        {
            AdministrativeGroup group = it.next();
            if (group.getId() == groupId)
            {
                it.remove();
            }
        }
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#hasAdministrativeGroup(com.mitebex.apex.access.AdministrativeGroup)
     */
    public boolean hasAdministrativeGroup(AdministrativeGroup group)
    {
        return getAdministrativeGroups().contains(group);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getPermissions()
     */
    public List<Permission> getPermissions()
    {
        return getAccessService().getAllPermissionsForUser(this.getId());
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getAuthorizedPermissions(java.util.Collection)
     */
    public Set<Permission> getAuthorizedPermissions(Collection<Integer> licensedSubscriptionTypes)
    {
        List<Permission> allAuthorized = getPermissions();
        Set<Permission> authorized = new HashSet<Permission>(allAuthorized.size());
        for (Permission permission : allAuthorized)
        {
            if (permission.isLicensedBy(licensedSubscriptionTypes))
            {
                authorized.add(permission);
            }

        }
        return authorized;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#hasAdminGroupPermission(com.mitebex.apex.access.AdministrativeGroup, com.mitebex.apex.access.AdministrativeGroupPermission)
     */
    public boolean hasAdminGroupPermission(AdministrativeGroup group, AdministrativeGroupPermission permission)
    {
        Iterator<AdministrativeGroup> it = this.getAdministrativeGroups().iterator();
        while (it.hasNext())
        {
            if (it.next().hasAdminGroupPermission(group, permission)) return true;
        }
        return false;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#hasUseAdminGroupPermission(com.mitebex.apex.model.Person)
     */
    public boolean hasUseAdminGroupPermission(Person person)
    {

        if (person == null) return false;
        if (this.equals(person)) return true;

        Iterator<AdministrativeGroup> it = this.getAdministrativeGroups().iterator();
        while (it.hasNext())
        {
            if (it.next().hasUseAdminGroupPermission(person.getAdministrativeGroups())) return true;
        }

        return false;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#hasViewAdminGroupPermission(com.mitebex.apex.model.Person)
     */
    public boolean hasViewAdminGroupPermission(Person person)
    {
        if (person == null) return false;
        if (this.equals(person)) return true;

        Iterator<AdministrativeGroup> it = this.getAdministrativeGroups().iterator();
        while (it.hasNext())
        {
            if (it.next().hasViewAdminGroupPermission(person.getAdministrativeGroups())) return true;
        }

        return false;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#hasDeleteAdminGroupPermission(com.mitebex.apex.model.Person)
     */
    public boolean hasDeleteAdminGroupPermission(Person person)
    {
        if (person == null) return false;
        if (this.equals(person)) return false;

        Iterator<AdministrativeGroup> it = this.getAdministrativeGroups().iterator();
        while (it.hasNext())
        {
            if (it.next().hasDeleteAdminGroupPermission(person.getAdministrativeGroups())) return true;
        }
        return false;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#hasEditAdminGroupPermission(com.mitebex.apex.model.Person)
     */
    public boolean hasEditAdminGroupPermission(Person person)
    {
        if (person == null) return false;
        if (this.equals(person)) return true;

        Iterator<AdministrativeGroup> it = this.getAdministrativeGroups().iterator();
        while (it.hasNext())
        {
            if (it.next().hasEditAdminGroupPermission(person.getAdministrativeGroups())) return true;
        }
        return false;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#isActive()
     */
    public boolean isActive()
    {
        return getStatus().isActive();
    }

    /**
     * Determines if this person has not been persisted yet.
     */
    public boolean isNew()
    {
        return (this.getId() == 0);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getLastName()
     */
    public String getLastName()
    {
        return lastName;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#setLastName(java.lang.String)
     */
    public void setLastName(String lastName)
    {
        checkLength(STRINGS[3], lastName, null, 100);

        this.lastName = lastName;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getFullName()
     */
    public String getFullName()
    {
        StringBuffer out = new StringBuffer(getFirstName());

        out.append(" ");
        out.append(getLastName());

        return out.toString();
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getOwnedDevices()
     */
    public Set<Device> getOwnedDevices()
    {
        if (this.ownedDevices == null)
        {
            this.ownedDevices = new TreeSet<Device>();
        }
        return ownedDevices;
    }

    public Collection<DeviceType> getOwnedDeviceTypes()
    {
        Collection<DeviceType> types = new TreeSet<DeviceType>();
        for (Iterator<Device> it = this.getOwnedDevices().iterator(); it.hasNext();)
        {
            Device device = it.next();
            types.add(device.getType());
        }
        return types;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getOwnedDevices(com.mitebex.apex.model.devices.DeviceType)
     */
    public Set<Device> getOwnedDevices(DeviceType type)
    {
        Set<Device> devices = new TreeSet<Device>();
        for (Iterator<Device> it = this.getOwnedDevices().iterator(); it.hasNext();)
        {
            Device device = it.next();
            if (device.getType() == type) devices.add(device);
        }
        return devices;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getOwnedDevices(com.mitebex.apex.model.devices.DeviceType, boolean)
     */
    public Set<Device> getOwnedDevices(DeviceType type, boolean active)
    {
        Set<Device> set = new TreeSet<Device>();
        for (Iterator<Device> it = this.getOwnedDevices().iterator(); it.hasNext();)
        {
            Device device = it.next();
            if (device.getType() == type && device.isActive() == active) set.add(device);
        }
        return set;
    }

    public void setOwnedDevices(Set<Device> ownedDevices)
    {
        this.ownedDevices = ownedDevices;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getPreferredLanguage()
     */
    public OrgLanguage getPreferredLanguage()
    {
        if (preferredLanguage == null)
        {
            Site site = this.getCurrentSite();
            if (site != null) return site.getLanguage();
        }
        return preferredLanguage;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getPreferredLanguageId()
     */
    public long getPreferredLanguageId()
    {
        if (this.getPreferredLanguage() == null) return 0;
        return this.getPreferredLanguage().getId();
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#hasPreferredLanguage()
     */
    public boolean hasPreferredLanguage()
    {
        return this.getPreferredLanguage() != null && this.getPreferredLanguage().getId() != 0;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#setPreferredLanguage(com.mitebex.apex.model.location.OrgLanguage)
     */
    public void setPreferredLanguage(OrgLanguage language)
    {
        this.preferredLanguage = language;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getPreferredTimezone()
     */
    public OrgTimeZone getPreferredTimezone()
    {

        if (preferredTimezone == null)
        {
            Site site = this.getCurrentSite();
            if (site != null) return site.getTimezone();
        }
        return preferredTimezone;
    }

    /**
     * Gets the alternate time zone for this person, which is the time zone of
     * the current site.
     * @return The alternate timezone.
     */
    public OrgTimeZone getAlternateTimezone()
    {
        return getCurrentSite().getTimezone();
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getPreferredTimezoneId()
     */
    public long getPreferredTimezoneId()
    {
        if (this.getPreferredTimezone() == null) return 0;
        return this.getPreferredTimezone().getId();
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#hasPreferredTimezone()
     */
    public boolean hasPreferredTimezone()
    {
        return this.getPreferredTimezone() != null && this.getPreferredTimezone().getId() != 0;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#setPreferredTimezone(com.mitebex.apex.model.location.OrgTimeZone)
     */
    public void setPreferredTimezone(OrgTimeZone timezone)
    {
        this.preferredTimezone = timezone;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#changePreferredTimeZone(com.mitebex.apex.model.location.OrgTimeZone)
     */
    public void changePreferredTimeZone(OrgTimeZone timezone)
    {
        this.setPreferredTimezone(timezone);
        for (Device device : this.getOwnedDevices())
        {
            device.changeTimeZone(timezone);
        }
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getRecordedName()
     */
    public String getRecordedName()
    {
        return recordedName;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#setRecordedName(java.lang.String)
     */
    public void setRecordedName(String string)
    {
        this.recordedName = string;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getDisplayName()
     */
    public String getDisplayName()
    {
        StringBuffer out = new StringBuffer(this.getLastName());
        out.append(STRINGS[5]);
        out.append(this.getFirstName());
        out.append(STRINGS[9]);
        out.append(this.getTargetName());
        out.append("");

        return out.toString();
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getShortDisplayName()
     */
    public String getShortDisplayName()
    {
        StringBuffer out = new StringBuffer(this.getLastName());
        out.append(STRINGS[5]);
        out.append(this.getFirstName());
        return out.toString();
    }

    /**
     * Removes a {@link VacationReplacement} in which this PersonImpl's 
     * {@link VacationReplacement\#getVacationer()} method will return this 
     * {@link PersonImpl}.
     * @param vacationReplacement The VacationReplacement to remove.
     * @return <CODE>True</CODE> if the VacationReplacement is removed; 
     *         <CODE>false</CODE> otherwise.
     */
    public boolean removeVacationReplacement(VacationReplacement vacationReplacement)
    {
        return getVacationReplacements().remove(vacationReplacement);
    }

    /**
     * Removes a {@link VacationReplacement} in which this PersonImpl's 
     * {@link VacationReplacement\#getReplacement()} method will return this 
     * {@link PersonImpl}.
     * @param vacationReplacement The VacationReplacement to remove.
     * @return <CODE>True</CODE> if the VacationReplacement is removed; 
     *         <CODE>false</CODE> otherwise.
     */
    public boolean removeTargetVacationReplacement(VacationReplacement vacationReplacement)
    {
        return getTargetVacationReplacements().remove(vacationReplacement);
    }

    /**
     * Programmatic use only.  This returns the actual storage {@link Set} used for 
     * {@link VacationReplacement}s in which thie PersonImpl is a vacationer.  Do not 
     * otherwise use this, it's the doorway to insanity, there be dargons here, entity 
     * cookies 'n all.
     * <p> Use this only when persisting the object.
     * <p> Use {@link #getVacationReplacements()} when iterating through relationships
     * @return The {@link Set} of {@link VacationReplacement}s in which this 
     *         PersonImpl is a vacationer.
     */
    public Set<VacationReplacement> getVacationReplacements()
    {
        if (sourceVacationReplacements == null)
        {
            sourceVacationReplacements = new HashSet<VacationReplacement>();
        }
        return sourceVacationReplacements;
    }

    /**
     * @param sourceVacationReplacements 
     *                          The {@link VacationReplacement}s in which this 
     *                          {@link Person} is the vacationer.
     */
    public void setVacationReplacements(Set<VacationReplacement> sourceVacationReplacements)
    {
        this.sourceVacationReplacements = sourceVacationReplacements;
    }

    /**
     * Programmatic use only.  This returns the actual storage {@link Set} used for 
     * {@link VacationReplacement}s in which thie PersonImpl is a target.  Do not 
     * otherwise use this, it's the doorway to insanity, there be dargons here, entity 
     * cookies 'n all.
     * <p><STRONG>Use this only when persisting the object.</STRONG>
     * @return The {@link Set} of {@link VacationReplacement}s in which this 
     *               PersonImpl is a target.
     */
    public Set<VacationReplacement> getTargetVacationReplacements()
    {
        if (targetVacationReplacements == null)
        {
            targetVacationReplacements = new HashSet<VacationReplacement>();
        }
        return targetVacationReplacements;
    }

    /**
     * @param targetVacationReplacements 
     *                          The {@link VacationReplacement}s in which this 
     *                          {@link Person} is the target.
     */
    public void setTargetVacationReplacements(Set<VacationReplacement> targetVacationReplacements)
    {
        this.targetVacationReplacements = targetVacationReplacements;
    }

    /**
     * Returns the general-use vacation replacement {@link Set} for this 
     * {@link Person}.  This is a disconnected (not persisted) set and any 
     * changes to the set will have no effect.
     * @param replacementRange Only {@link VacationReplacement}s that apply to the 
     *                         given Range are returned
     * @return  The {@link Set} of {@link VacationReplacement}s.
     */
    public Set<VacationReplacement> getVacationReplacements(DateRange replacementRange)
    {
        Set<VacationReplacement> replacementPersons = new HashSet<VacationReplacement>();
        for (VacationReplacement vacationReplacement : getVacationReplacements())
        {
            if (vacationReplacement.isActive(replacementRange))
            {
                replacementPersons.add(vacationReplacement);
            }
        }
        return replacementPersons;
    }

    /**
     * Returns <CODE>true</CODE> if any vacation replacements 
     * {@link #getVacationReplacements()} are active at the given time.
     * @param date The time to check 
     *                (see {@link VacationReplacement#isActive(Date)})
     * @return <CODE>true</CODE> if any vacation replacements 
     *         {@link #getVacationReplacements()} are active; 
     *         <CODE>false</CODE> otherwise.
     */
    public boolean hasVacationReplacements(Date date)
    {
        for (VacationReplacement vacationReplacement : getVacationReplacements())
        {
            if (vacationReplacement.isActive(date))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns <CODE>true</CODE> if any vacation replacements 
     * {@link #getVacationReplacements()} overlap the given 
     * {@link DateRange}.
     * @param dateRange The {@link DateRange} to check 
     *                (see {@link VacationReplacement#isActive(DateRange)}).
     * @return <CODE>true</CODE> if any vacation replacements 
     *         {@link #getVacationReplacements()} are active; 
     *         <CODE>false</CODE> otherwise.
     */
    public boolean hasVacationReplacements(DateRange dateRange)
    {
        for (VacationReplacement vacationReplacement : getVacationReplacements())
        {
            if (vacationReplacement.isActive(dateRange))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns tghe {@link Set} of {@link GlobalVacationReplacement}s where 
     * this {@link PersonImpl} is set as the vacationer.
     * @return The {@link Set} of {@link GlobalVacationReplacement}s where 
     *         this {@link PersonImpl} is set as the vacationer.
     * @see #getVacationReplacements()
     */
    public Set<GlobalVacationReplacement> getGlobalVacationReplacements()
    {
        Set<VacationReplacement> vacationReplacements = getVacationReplacements();

        if (vacationReplacements == null)
            return new HashSet<GlobalVacationReplacement>();

        HashSet<GlobalVacationReplacement> globalVacationReplacements = new HashSet<GlobalVacationReplacement>(
            vacationReplacements.size());
        for (Iterator<VacationReplacement> i = vacationReplacements.iterator(); i.hasNext();)
        {
            VacationReplacement vacationReplacement = i.next();
            if (vacationReplacement instanceof GlobalVacationReplacement)
            {
                globalVacationReplacements.add((GlobalVacationReplacement) vacationReplacement);
            }
        }

        return globalVacationReplacements;

    }

    /**
     * Returns the {@link Set} of {@link CoverageVacationReplacement}s where 
     * this {@link PersonImpl} is set as the vacationer.
     * @return The {@link Set} of {@link CoverageVacationReplacement}s where 
     *         this {@link PersonImpl} is set as the vacationer.
     * @see #getVacationReplacements()
     */
    public Set<CoverageVacationReplacement> getCoverageVacationReplacements()
    {
        HashSet<CoverageVacationReplacement> coverageVacationReplacements = 
            new HashSet<CoverageVacationReplacement>();
        for (Iterator<VacationReplacement> it = this.getVacationReplacements().iterator(); it.hasNext();)
        {
            VacationReplacement vacationReplacement = it.next();
            if (vacationReplacement instanceof CoverageVacationReplacement)
            {
                coverageVacationReplacements.add((CoverageVacationReplacement) vacationReplacement);
            }
        }
        return coverageVacationReplacements;
    }

    /**
     * Describes the set of actual {@link Recipient}s that should receive
     * notifications for this {@link Person} on the given date. The method makes the 
     * determination on the fly. The method will check to see it this PersonImpl is on 
     * vacation on the given day, and if so return the actual recipients for the 
     * replacement user (which may involve another replacement, etc).
     * @param date The date on which to determine actual recipients.
     * @param realPersonsChecked The {@link Set} of actual {@link Person}s 
     *                                anywhere in the chain already deliver to 
     *                                avoid duplicates and infinite loops.
     * @return The {@link Set} of actual {@link Recipient}s.
     */
    public Set<Person> getActualRecipients(Date date, Set<Person> realPersonsChecked)
    {
        Set<Person> recipients = new HashSet<Person>();
        realPersonsChecked.add(this);
        for (Iterator<GlobalVacationReplacement> it = this.getGlobalVacationReplacements().iterator(); it.hasNext();)
        {
            GlobalVacationReplacement vacationReplacement = it.next();
            if (vacationReplacement.isActive(date))
            {
                Person replacement = vacationReplacement.getReplacement();
                // Ensure this user is not being hit twice or more
                if (!realPersonsChecked.contains(replacement))
                {
                    recipients.addAll(replacement.getActualRecipients(date,
                        realPersonsChecked));
                }
            }
        }
        // If no replacements were added (either it has not vacation replacements or all replacements are duplicates)
        // return this PersonImpl
        if (recipients.isEmpty())
        {
            recipients.add(this);
        }
        return recipients;
    }

    /**
     * Moves a {@link Device} up one position in the display order.
     * @param deviceId The device id of the {@link Device} to move.
     */
    public void moveDeviceUp(long deviceId)
    {
        Device device = this.getOwnedDeviceById(deviceId);
        if (device == null)
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DEV_MOVE));
        }
        List<Device> devices = this.getOrderedOwnedDevices();
        int index = devices.indexOf(device);
        if (index > 0)
        {
            device.decrementSequence();
            devices.get(index - 1).incrementSequence();
        }
    }

    /**
     * Moves a {@link Device} down one position in the display order.
     * @param deviceId The ID of the {@link Device} to move.
     */
    public void moveDeviceDown(long deviceId)
    {
        Device device = this.getOwnedDeviceById(deviceId);
        if (device == null)
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DEV_MOVE));
        }
        List<Device> devices = this.getOrderedOwnedDevices();
        int index = devices.indexOf(device);
        if (index < devices.size() - 1)
        {
            device.incrementSequence();
            devices.get(index + 1).decrementSequence();
        }
    }

    /**
     * Moves a {@link Device} to the first position in the display order.
     * @param deviceId The ID of the {@link Device} to move.
     */
    public void moveDeviceFirst(long deviceId)
    {
        Device device = this.getOwnedDeviceById(deviceId);
        if (device == null)
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DEV_MOVE));
        }
        List<Device> devices = this.getOrderedOwnedDevices();
        int index = devices.indexOf(device);
        while (index > 0)
        {
            device.decrementSequence();
            devices.get(index - 1).incrementSequence();
            index--;
        }
    }

    /**
     * Moves a {@link Device} to the last position in the display order.
     * @param deviceId The ID of the {@link Device} to move.
     */
    public void moveDeviceLast(long deviceId)
    {
        Device device = this.getOwnedDeviceById(deviceId);
        if (device == null)
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_DEV_MOVE));
        }
        List<Device> devices = this.getOrderedOwnedDevices();
        int index = devices.indexOf(device);
        while (index < devices.size() - 1)
        {
            device.incrementSequence();
            devices.get(index + 1).decrementSequence();
            index++;
        }
    }

    public Device getOwnedDeviceById(long deviceId)
    {
        for (Iterator<Device> it = this.getOwnedDevices().iterator(); it.hasNext();)
        {
            Device device = it.next();
            if (device.getId() == deviceId)
            {
                return device;
            }
        }
        return null;
    }

    /**
     * Determines if the user is both a company administrator and a super administrator.
     */
    public boolean isMergedAccount()
    {

        return this.hasRole(STRINGS[1]) && this.hasRole(STRINGS[6]);
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#isCompanyAdmin()
     */
    public boolean isCompanyAdmin()
    {
        return this.hasRole(STRINGS[1]);
    }

    /**
     * Determines if the user logged in as a super administrator.
     * @return True if the user logged in as a super administrator.
     */
    public boolean isSuperAdmin()
    {
        return this.hasRole(STRINGS[6]);
    }

    public boolean isSupportUser()
    {
        return hasPermission(STRINGS[7]);
    }
    
    public boolean isDeveloper()
    {
        return hasPermission(STRINGS[0]);
    }
    
    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#isNoAccessUser()
     */
    public boolean isNoAccessUser()
    {
        if ((this.getAdministrativeGroups().size() == 1)
            && ((this.getAdministrativeGroups().iterator().next()).getName().equalsIgnoreCase(STRINGS[4])))
        {
            return true;
        }

        return false;
    }

    /**
     * Determines if the user logged in as a standard user.
     * @return True if the user logged in as a standard user.
     */
    public boolean isUser()
    {
        return (!this.isCompanyAdmin() && !this.isSuperAdmin());
    }

    /**
     * Determines if this person is valid.
     */
    public boolean isValid()
    {
        if (this.getAdministrativeGroups() != null)
        {
            return true;
        }
        else
            return false;
    }

    /**
     * A List contains obejcts that are required to check if it is valid or not.
     */
    public List<Object> registerRequired()
    {
        return createRequiredList(new Object[] { this.isActive(), this.getAdministrativeGroups() });
    }

    /**
     * Checks to make sure the user has a specific role.
     * @param role The String representation of the role.
     * @return True if the user has the specified role.
     */
    public boolean hasRole(String role)
    {
        if (this.getAdministrativeGroups() == null)
        {
            return false;
        }
        for (Iterator<AdministrativeGroup> it = this.getAdministrativeGroups().iterator(); it.hasNext();)
        {
            AdministrativeGroup group = it.next();
            if (group.hasSystemRole(role))
            {
                return true;
            }

        }
        return false;
    }

    public boolean containRole(String role)
    {
        if (this.getAdministrativeGroups() == null)
        {
            return false;
        }
        for (Iterator<AdministrativeGroup> it = this.getAdministrativeGroups().iterator(); it.hasNext();)
        {
            AdministrativeGroup group = it.next();
            if (group.getName().equalsIgnoreCase(role))
            {
                return true;
            }

        }
        return false;
    }

    /**
     * Add a vacationReplacement to a person
     * @param replacement
     */
    public void addVacationReplacement(VacationReplacement replacement)
    {
        if (replacement != null)
        {
            getVacationReplacements().add(replacement);
        }
    }

    /**
     * Get a GlobalVacationReplacement by its ID
     */
    public GlobalVacationReplacement getGlobalVacationReplacement(long id)
    {
        for (Iterator<GlobalVacationReplacement> it = this.getGlobalVacationReplacements().iterator(); it.hasNext();)
        {
            GlobalVacationReplacement replacement = it.next();
            if (((GlobalVacationReplacementImpl) replacement).getId() == id)
            {
                return replacement;
            }
        }
        return null;
    }

    public CoverageVacationReplacement getCoverageVacationReplacement(long id)
    {
        for (Iterator<CoverageVacationReplacement> it = this.getCoverageVacationReplacements().iterator(); it.hasNext();)
        {
            CoverageVacationReplacement replacement = it.next();
            if (((CoverageVacationReplacementImpl) replacement).getId() == id)
            {
                return replacement;
            }
        }
        return null;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getGlobalVacationReplacement(java.lang.String)
     */
    public GlobalVacationReplacement getGlobalVacationReplacement(String id)
    {
        return getGlobalVacationReplacement(Long.parseLong(id));
    }

    public void setActualFavouriteCoverages(List<FavouriteCoverage> favouriteCoverages)
    {
        this.actualFavouriteCoverages = favouriteCoverages;
    }

    public List<FavouriteCoverage> getActualFavouriteCoverages()
    {
        return actualFavouriteCoverages;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getFavouriteCoverages()
     */
    public List<Group> getFavouriteCoverages()
    {
        List<Group> groups = new ArrayList<Group>();
        for (Iterator<FavouriteCoverage> it = this.getActualFavouriteCoverages().iterator(); it.hasNext();)
        {
            FavouriteCoverage fg = it.next();
            groups.add(fg.getCoverage());
        }
        return groups;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addFavouriteCoverages(java.util.Collection)
     */
    public void addFavouriteCoverages(Collection<Group> coverages)
    {
        if (coverages.size() > MAX_FAVOURITE_COVERAGES)
        {
            List<Group> covs = new ArrayList<Group>(coverages);
            coverages = covs.subList(0, MAX_FAVOURITE_COVERAGES);
        }
        for (Iterator<Group> it = coverages.iterator(); it.hasNext();)
        {
            Group group = it.next();
            addFavouriteCoverage(group);
        }
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addFavouriteCoverage(com.mitebex.apex.model.time.Group)
     */
    public void addFavouriteCoverage(Group coverage)
    {
        List<FavouriteCoverage> coverages = this.getActualFavouriteCoverages();

        FavouriteCoverage favouriteCoverage = new FavouriteCoverage(coverage);
        coverages.remove(favouriteCoverage);
        coverages.add(0, favouriteCoverage);

        if (coverages.size() > MAX_FAVOURITE_COVERAGES)
        {
            coverages.remove(coverages.size() - 1);
        }
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#removeFavouriteCoverage(com.mitebex.apex.model.time.Group)
     */
    public void removeFavouriteCoverage(Group group)
    {
        for (Iterator<FavouriteCoverage> it = this.getActualFavouriteCoverages().iterator(); it.hasNext();)
        {
            FavouriteCoverage favouriteCoverage = it.next();
            if (favouriteCoverage.getCoverage().getId() == group.getId())
            {
                it.remove();
            }
        }
    }

    public void setActualFavouritePersons(List<FavouritePerson> favPersons)
    {
        this.actualFavouritePersons = favPersons;
    }

    public List<FavouritePerson> getActualFavouritePersons()
    {
        return actualFavouritePersons;
    }

    /* (non-Javdoc)
     * @see com.mitebex.apex.model.Person#getFavoritePersonCount()
     */
    public int getFavoritePersonCount()
    {
        List<FavouritePerson> list = getActualFavouritePersons();
        if (list == null)
            return 0;
        else
            return list.size();
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getFavouritePersons()
     */
    public List<Person> getFavouritePersons()
    {
        List<Person> persons = new ArrayList<Person>();
        for (Iterator<FavouritePerson> it = this.getActualFavouritePersons().iterator(); it.hasNext();)
        {
            FavouritePerson fp = it.next();
            persons.add(fp.getPerson());
        }
        return persons;
    }

    public Person getFavouritePerson(Long id)
    {
        for (Iterator<FavouritePerson> it = this.getActualFavouritePersons().iterator(); it.hasNext();)
        {
            FavouritePerson fp = it.next();
            if (fp.getPerson().getId() == id.longValue())
            {
                return fp.getPerson();
            }
        }
        return null;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addFavouritePersons(java.util.Collection)
     */
    public void addFavouritePersons(Collection<Person> persons)
    {
        if (persons.size() > MAX_FAVOURITE_PERSONS)
        {
            List<Person> p = new ArrayList<Person>(persons);
            persons = p.subList(0, MAX_FAVOURITE_PERSONS);
        }
        for (Iterator<Person> it = persons.iterator(); it.hasNext();)
        {
            Person person = it.next();
            addFavouritePerson(person);
        }

    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addFavouritePerson(com.mitebex.apex.model.Person)
     */
    public void addFavouritePerson(Person person)
    {
        if (person.equals(this)) return;
        List<FavouritePerson> persons = this.getActualFavouritePersons();

        FavouritePerson person1 = new FavouritePerson(person);
        persons.remove(person1);
        persons.add(0, person1);

        if (persons.size() > MAX_FAVOURITE_PERSONS)
        {
            persons.remove(persons.size() - 1);
        }
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#removeFavouritePerson(com.mitebex.apex.model.Person)
     */
    public void removeFavouritePerson(Person person)
    {
        if (person.equals(this)) return;
        for (Iterator<FavouritePerson> it = this.getActualFavouritePersons().iterator(); it.hasNext();)
        {
            FavouritePerson favouritePerson = it.next();
            if (favouritePerson.getPerson().getId() == person.getId())
            {
                it.remove();
            }
        }
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addCustomAttribute(com.mitebex.apex.attributes.Attribute)
     */
    public void addCustomAttribute(Attribute attribute)
    {
        if (attribute != null)
            this.getCustomAttributes().add(attribute);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#removeCustomAttribute(com.mitebex.apex.attributes.Attribute)
     */
    public void removeCustomAttribute(Attribute attribute)
    {
        if (attribute != null)
            this.getCustomAttributes().remove(attribute);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getCustomAttributes()
     */
    public Collection<Attribute> getCustomAttributes()
    {
        if (this.customAttributes == null) this.customAttributes = new TreeSet<Attribute>();
        return this.customAttributes;
    }

    public void setCustomAttributes(Collection<Attribute> customAttributes)
    {
        this.customAttributes = customAttributes;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getCustomValueForFieldId(long)
     */
    public String getCustomValueForFieldId(long fieldId)
    {
        CustomValue value = getCustomValueObjectForFieldId(fieldId);
        if (value != null)
        {
            return value.getValue();
        }
        return null;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getCustomValueObjectForFieldId(long)
     */
    public CustomValue getCustomValueObjectForFieldId(long fieldId)
    {
        if (customValueMap != null)
            return getCustomValueMap().get(fieldId);
        return null;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#containsCustomFieldValue(long)
     */
    public boolean containsCustomFieldValue(long fieldId)
    {
        if (customValueMap != null && getCustomValueMap().containsKey(fieldId)) return true;
        return false;
    }

    /**
     * Adds a {@link CustomValue} to this {@link Person}'s Custom Values map. 
     * If a {@link CustomValue} value already exits with the same 
     * {@link CustomField} ID it is replaced.
     * @see #getCustomValueMap()
     * @param value The {@link CustomValue} to add.
     */
    public void addCustomValue(CustomValue value)
    {
        if (value != null)
        {
            getCustomValueMap().put(value.getCustomField().getId(), value);
        }
    }

    /**
     * Removes (if it exists) the custom value with the given customeFieldId.
     * @param customFieldId The ID of the CustomField of to remove.
     */
    public void removeCustomValueForFieldId(long customFieldId)
    {
        Map<Long, CustomValue> valueMap = getCustomValueMap();
        if (valueMap == null)
            return;
        valueMap.remove(customFieldId);
    }

    /**
     * Clears all custom values.
     */
    public void clearAllCustomValues()
    {
        getCustomValueMap().clear();
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Recipient#accept(com.mitebex.apex.model.RecipientVisitor)
     */
    public void accept(RecipientVisitor v)
    {
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getCustomValueMap()
     */
    public Map<Long, CustomValue> getCustomValueMap()
    {
        if (this.customValueMap == null) this.customValueMap = new HashMap<Long, CustomValue>();
        return customValueMap;
    }

    public void setCustomValueMap(Map<Long, CustomValue> customValueMap)
    {
        this.customValueMap = customValueMap;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addCoverageSupervised(com.mitebex.apex.model.time.Group)
     */
    public void addCoverageSupervised(Group coverage)
    {
        getCoveragesSupervised().add(coverage);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#removeCoverageSupervised(com.mitebex.apex.model.time.Group)
     */
    public void removeCoverageSupervised(Group coverage)
    {
        getCoveragesSupervised().remove(coverage);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#hasCoverageSupervised(com.mitebex.apex.model.time.Group)
     */
    public boolean hasCoverageSupervised(Group coverage)
    {
        if (isSupportUser())
        {
            return true;
        }

        return getCoveragesSupervised().contains(coverage);
    }

    /**
     * Gets the {@link Group}s this {@link Person} supervises, creating an
     * empty {@link TreeSet} if none is set.
     * @return The {@link Group}s this {@link Person} supervises.
     */
    public Set<Group> getCoveragesSupervised()
    {
        if (this.coveragesSupervised == null)
        {
            this.coveragesSupervised = new TreeSet<Group>();
        }
        return coveragesSupervised;
    }

    /**
     * @param coveragesSupervised The {@link Group}s to set as supervised 
     *                                   by thie {@link Person}.
     */
    public void setCoveragesSupervised(Set<Group> coveragesSupervised)
    {
        this.coveragesSupervised = coveragesSupervised;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addDynamicTeamSupervised(com.mitebex.apex.model.DynamicTeam)
     */
    public void addDynamicTeamSupervised(DynamicTeam dynamicTeam)
    {
        this.getDynamicTeamsSupervised().add(dynamicTeam);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#removeDynamicTeamSupervised(com.mitebex.apex.model.DynamicTeam)
     */
    public void removeDynamicTeamSupervised(DynamicTeam dynamicTeam)
    {
        this.getDynamicTeamsSupervised().remove(dynamicTeam);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#hasDynamicTeamSupervised(com.mitebex.apex.model.DynamicTeam)
     */
    public boolean hasDynamicTeamSupervised(DynamicTeam dynamicTeam)
    {
        return this.getDynamicTeamsSupervised().contains(dynamicTeam);
    }

    public Set<DynamicTeam> getDynamicTeamsSupervised()
    {
        if (dynamicTeamsSupervised == null)
        {
            dynamicTeamsSupervised = new HashSet<DynamicTeam>();
        }
        return dynamicTeamsSupervised;
    }

    public void setDynamicTeamsSupervised(Set<DynamicTeam> supervisedDynamicTeams)
    {
        this.dynamicTeamsSupervised = supervisedDynamicTeams;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addOwnedTeamTemplate(com.mitebex.apex.model.TeamTemplate)
     */
    public void addOwnedTeamTemplate(TeamTemplate teamTemplate)
    {
        this.getOwnedTeamTemplates().add(teamTemplate);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#removeOwnedTeamTemplate(com.mitebex.apex.model.TeamTemplate)
     */
    public void removeOwnedTeamTemplate(TeamTemplate teamTemplate)
    {
        this.getOwnedTeamTemplates().remove(teamTemplate);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#hasOwnedTeamTemplate(com.mitebex.apex.model.TeamTemplate)
     */
    public boolean hasOwnedTeamTemplate(TeamTemplate teamTemplate)
    {
        return this.getOwnedTeamTemplates().contains(teamTemplate);
    }

    public Set<TeamTemplate> getOwnedTeamTemplates()
    {
        if (ownedTeamTemplates == null)
        {
            ownedTeamTemplates = new TreeSet<TeamTemplate>();
        }
        return ownedTeamTemplates;
    }

    public void setOwnedTeamTemplates(Set<TeamTemplate> ownedTeamTemplates)
    {
        this.ownedTeamTemplates = ownedTeamTemplates;
    }

    public Set<Person> getPersonsSupervised()
    {
        if (personsSupervised == null)
        {
            personsSupervised = new HashSet<Person>();
        }
        return personsSupervised;
    }

    public void setPersonsSupervised(Set<Person> personsSupervised)
    {
        this.personsSupervised = personsSupervised;
    }

    public void addPersonsSupervised(Person person)
    {
        this.getPersonsSupervised().add(person);
    }

    public void removeSupervisedPerson(Person person)
    {
        this.getPersonsSupervised().remove(person);
    }

    public Set<Person> getSupervisors()
    {
        if (supervisors == null)
        {
            supervisors = new HashSet<Person>();
        }
        return supervisors;
    }

    public void setSupervisors(Set<Person> supervisors)
    {
        this.supervisors = supervisors;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#hasSupervisor(com.mitebex.apex.model.Person)
     */
    public boolean hasSupervisor(Person supervisor)
    {
        return this.getSupervisors().contains(supervisor);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#isSupervisor(com.mitebex.apex.model.Person)
     */
    public boolean isSupervisor(Person person)
    {
        return getPersonsSupervised().contains(person);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#setSupervisorList(java.util.Collection)
     */
    public void setSupervisorList(Collection<Person> supervisors)
    {
        // Keep only the given supervisors, then add any missing ones
        this.getSupervisors().retainAll(supervisors);
        this.getSupervisors().addAll(supervisors);

    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addSupervisor(com.mitebex.apex.model.Person)
     */
    public void addSupervisor(Person supervisor)
    {
        this.getSupervisors().add(supervisor);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#addSupervisors(java.util.Collection)
     */
    public void addSupervisors(Collection<Person> supervisors)
    {
        this.getSupervisors().addAll(supervisors);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#removeSupervisor(com.mitebex.apex.model.Person)
     */
    public void removeSupervisor(Person supervisor)
    {
        this.getSupervisors().remove(supervisor);
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#removeSupervisors(java.util.Collection)
     */
    public void removeSupervisors(Collection<Person> supervisors)
    {
        this.getSupervisors().removeAll(supervisors);
    }

    /**
     * Gets all of this {@link Person}'s supervised {@link Group}s 
     * {@link CoverageVacationReplacement}s
     * @return Collection of {@link CoverageVacationReplacement}s
     */
    public Collection<CoverageVacationReplacement> getAllCoverageVacationReplacementsISupervise()
    {
        Collection<CoverageVacationReplacement> cvrs = new HashSet<CoverageVacationReplacement>();
        for (Iterator<Group> it = this.getCoveragesSupervised().iterator(); it.hasNext();)
        {
            Group group = it.next();
            cvrs.addAll(group.getVacationReplacements());
        }
        return cvrs;
    }

    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#validateLDAP(java.lang.String, java.lang.String)
     */
    public boolean validateLDAP(String domainName, String password)
    {
        LDAPCredential credential = ((LDAPCredential) this.getWebCredential());
        if (credential.getOrgLDAPDomain() != null)
        {
            OrgLDAPDomain domain = credential.getOrgLDAPDomain();
            if (!StringUtility.isEmptyString(domain.getTemplate()))
            {
                domainName = domain.getTemplate().replaceAll(STRINGS[2], domainName);
            }
        }
        return this.getOrganization().validateLDAP(domainName, password);
    }

    /**
     * Determines if this person can currently be notified.
     */
    public boolean isNotifiable()
    {
        if (this.getOrganization().isActive() || this.getOrganization().isTest())
        {
            if (this.getCurrentSite().isActive())
            {
                if (this.isActive())
                    return true;
            }
        }
        return false;
    }

    /**
     * Sets the target name and, if none is set yet, the recorded name.
     */
    public void setTargetName(String targetName)
    {
        if (targetName.indexOf("") != -1) throw new TelviRoIncompleteInitializationException(logString(LogMessages.INVALID_USER_ID));
        super.setTargetName(targetName);
        
        if (this.getRecordedName() == null) this.setRecordedName(targetName);
    }

    /**
     * Replaces the viewable {@link AdministrativeGroup}s of this {@link Person} with the given ones. 
     * Unless this is a company admin or has the corresponding manage permission, 
     * supervision of coverages and of persons is removed.
     * 
     * @param administrativeGroups The {@link Collection} of {@link AdministrativeGroup}s to add to this {@link Person}.
     * @return <code>false</code> if there was an existing group still being supervised only by this {@link Person} and 
     * the update was halted.
     */
    public boolean updateAdministrativeGroups(Collection<AdministrativeGroup> administrativeGroups)
    {
        boolean removeCoverageSupervsion = !isCompanyAdmin();
        boolean removePersonSupervsion = !isCompanyAdmin();
        if(getAccessService().hasPermissionsForPerson(this.getId(), STRINGS[11]))
        {
            removeCoverageSupervsion = false;
        }
        if(getAccessService().hasPermissionsForPerson(this.getId(), STRINGS[10]))
        {
            removePersonSupervsion = false;
        }
        return updateAdministrativeGroups(administrativeGroups, removeCoverageSupervsion, removePersonSupervsion);
    }

    /**
     * Replaces the viewable {@link AdministrativeGroup}s of this {@link Person} with the given ones. 
     * @param administrativeGroups The {@link Collection} of {@link AdministrativeGroup}s to add to this {@link Person}.
     * @return <code>false</code> if there was an existing group still being supervised only by this {@link Person} and 
     * the update was halted.
     */
    public boolean updateAdministrativeGroups(Collection<AdministrativeGroup> administrativeGroups, boolean removeCoverageSupervsion, boolean removePersonSupervsion)
    {
        if (removeCoverageSupervsion)
        {
            // Check that every supervised coverage has another supervisor
            Set<Group> tmp = new HashSet<Group>(this.getCoveragesSupervised());
            for (Iterator<Group> it = tmp.iterator(); it.hasNext();)
            {
                Group coverage = it.next();

                if (coverage.getSupervisors().size() == 1)
                {
                    // This user is the only supervisor of the coverage;
                    // removing it would leave the coverage unsupervised.
                    return false;
                }
            }

            for (Iterator<Group> it = tmp.iterator(); it.hasNext();)
            {
                Group coverage = it.next();
                coverage.removeSupervisor(this);
            }
        }

        if (removePersonSupervsion)
        {
            Set<Person> tmp = new HashSet<Person>(this.getPersonsSupervised());
            for (Iterator<Person> it = tmp.iterator(); it.hasNext();)
            {
                Person person = it.next();
                person.removeSupervisor(this);
            }
        }

        Set<AdministrativeGroup> adminGroups = this.getViewableAdministrativeGroups();
        this.getAdministrativeGroups().removeAll(adminGroups);

        // Add the new users groups
        this.getAdministrativeGroups().addAll(administrativeGroups);

        return true;
    }
    
    
    /* 
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#removeAssociations()
     */
    public void removeAssociations()
    {
        // Remove the incomming person supervision if any
        getSupervisors().clear();
        Set<Person> tmp = new HashSet<Person>(this.getPersonsSupervised());
        for (Iterator<Person> it = tmp.iterator(); it.hasNext();)
        {
            Person person = it.next();
            person.removeSupervisor(this);
        }
        
        this.removeTeamTemplateUser();
        this.removeFavoriteMemberships();
        this.removeGroupSupervisor();
        this.removeDynamicTeamSupervisor();
        this.removeScenarioSupervisor();
        this.removeTargetVacationReplacements();
        this.removeVacationReplacements();
    }
    
    
    public boolean hasCredentialExpired()
    {
        if (webCredential == null) return false;
        if (webCredential.getType() != CredentialType.NATIVE) return false;
        if (webCredential.getLastChangeTime() == null) return true;
        if (this.getOrganization().getPasswordPolicy().getExpiryPeriod() < 1) return false;
        
        int days = (int)this.getOrganization().getPasswordPolicy().getExpiryPeriod();
        Date lastChange = webCredential.getLastChangeTime();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        Date expiryDate = calendar.getTime();
        return expiryDate.after(lastChange);
    }
    
    public long getDaysUntilCredentialExpires()
    {
        return daysUntilCredentialExpires();
    }
    
    public long daysUntilCredentialExpires()
    {
        int days = (int)this.getOrganization().getPasswordPolicy().getExpiryPeriod();
        if (this.getOrganization().getPasswordPolicy().getExpiryPeriod() < 1) return 0;
        Date lastChange = webCredential.getLastChangeTime();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        Date nowDate = calendar.getTime();
        
        long now = nowDate.getTime()/(1000*60*60*24) ;
        long last = lastChange.getTime()/(1000*60*60*24) ;
        return ( last - now );
        
    }
    

    /**
     * Gets this PersonImpl's {@link HistoricalCredential}s.
     * @return The {@link Set} of the previous historical credentials of 
     *         this {@link PersonImpl}, or <code>null</code> if the web 
     *         credential is not native.
     */
    public Set<HistoricalCredential> getHistoricalCredentials()
    {
        if (webCredential.getType() != CredentialType.NATIVE)
        {
            // The historical Credentials apply only to native credential
            return null;
        }
        return ((NativeCredential) webCredential).getHistoricalCredentials();
    }
    
    

    /**
     * Gets the {@link Set} of {@link FastAccessScenario}s that this {@link PersonImpl}
     * is the owner of.
     * @return The {@link Set} of {@link FastAccessScenario}s.
     */
    public Set<FastAccessScenario> getFastAccessScenarios()
    {
        if (fastAccessScenarios == null) fastAccessScenarios = new HashSet<FastAccessScenario>();
        return fastAccessScenarios;
    }

    public void setFastAccessScenarios(Set<FastAccessScenario> fastAccessScenarios)
    {
        this.fastAccessScenarios = fastAccessScenarios;
    }
    
    /**
     * Sets the modified {@link Set} of {@link FastAccessScenario}s for this 
     * {@link PersonImpl}.
     * @param modifiedFastAccessScenarios The modified {@link Set} of 
     *                       {@link FastAccessScenario}s.
     */
    public void setModifiedFastAccessScenarios(Set<FastAccessScenario> modifiedFastAccessScenarios)
    {
        for (Iterator<FastAccessScenario> iterator = modifiedFastAccessScenarios.iterator(); iterator.hasNext();)
        {
            FastAccessScenario fastAccessScenario = iterator.next();
            if (!hasFastAccessScenario(fastAccessScenario) && hasFastAccessScenario(fastAccessScenario.getFastAccessNumber()))
            {
                throw new TelviRoCouldNotAddException(logString(LogMessages.INVALID_ADD_FSC, fastAccessScenario.getOwner().getFullName(), 
                                fastAccessScenario.getFastAccessNumber()));
            }
        }
        // Add only the different one
        this.getFastAccessScenarios().retainAll(modifiedFastAccessScenarios);
        this.getFastAccessScenarios().addAll(modifiedFastAccessScenarios);
    }
    
    /**
     * Adds a {@link FastAccessScenario} to this {@link PersonImpl}.
     * @param fastAccessScenario The {@link FastAccessScenario} to add to this 
     *                           {@link PersonImpl}.
     */
    public void addFastAccessScenario(FastAccessScenario fastAccessScenario)
    {
        if (!fastAccessScenario.isComplete())
        {
            throw new TelviRoIncompleteInitializationException(logString(LogMessages.INVALID_ADD_FSC2SC));
        }
        if (hasFastAccessScenario(fastAccessScenario.getFastAccessNumber()))
        {
            throw new TelviRoCouldNotAddException(logString(LogMessages.INVALID_ADD_FSC, fastAccessScenario.getOwner().getFullName(), 
                            fastAccessScenario.getFastAccessNumber()));
        }
        this.getFastAccessScenarios().add(fastAccessScenario);
    }

    /**
     * Adds a {@link FastAccessScenario} to this {@link PersonImpl}.
     * @param number The corresponding fast access number.
     * @param scenario The corresponding {@link Scenario} for the given 
     *                 fast access number.
     */
    public void addFastAccessScenario(int number, Scenario scenario)
    {
        FastAccessScenario f = new FastAccessScenarioImpl();
        f.setFastAccessNumber(number);
        f.setOwner(this);
        f.setScenario(scenario);
        addFastAccessScenario(f);
    }
    
    /**
     * Determines if this {@link PersonImpl} has a predefined number defined 
     * for the given fast access number.
     * @param faNumber The fast access number.
     * @return <code>True</code> if this {@link PersonImpl} has a predefined 
     *         number defined for the given fast access number.
     */
    public boolean hasFastAccessScenario(int faNumber)
    {
        for (Iterator<FastAccessScenario> it = this.getFastAccessScenarios().iterator(); it.hasNext();)
        {
            FastAccessScenario fa = it.next();
            if (fa.getFastAccessNumber() == faNumber)
            {
                return true;
            }
        }
        return false;
    }

    public boolean hasFastAccessScenario(FastAccessScenario fastAccessScenario)
    {
        return this.getFastAccessScenarios().contains(fastAccessScenario);
    }
    
    /**
     * Determines if this {@link PersonImpl} has a predefined {@link Scenario} defined 
     * for the given fast access number {@link Scenario}.
     * @param faNumber The fast access number.
     * @param scenario the {@link Scenario}.
     * @return <code>True</code> if this {@link PersonImpl} has a predefined 
     *         number defined for the given fast access number and {@link Scenario}.
     */
    public boolean hasFastAccessScenario(int faNumber, Scenario scenario)
    {
        FastAccessScenario f = new FastAccessScenarioImpl();
        f.setFastAccessNumber(faNumber);
        f.setOwner(this);
        f.setScenario(scenario);
        return hasFastAccessScenario(f);
    }

    /**
     * @see com.mitebex.apex.model.Person#removeFastAccessScenario(com.mitebex.apex.model.messaging.FastAccessScenario)
     */
    public void removeFastAccessScenario(FastAccessScenario fastAccessScenario)
    {
        this.getFastAccessScenarios().remove(fastAccessScenario);
    }

    public Set<Scenario> getSupervisedScenarios()
    {
        if (supervisedScenarios == null)
        {
            supervisedScenarios = new TreeSet<Scenario>();
        }
        return supervisedScenarios;
    }

    public void setSupervisedScenarios(Set<Scenario> supervisedScenarios)
    {
        this.supervisedScenarios = supervisedScenarios;
    }
    
    
    /**
     * Gets the default {@link Comparator} to use to compare two {@link Person}s.
     * @return The default {@link Comparator} to use to compare two {@link Person}s.
     */
    public static Comparator<Person> getDefaultComparator()
    {
        return new DefaultPersonComparator();
    }

    /**
     * Gets the {@link Comparator} to use to compare two {@link Person}s by target name.
     * @return The {@link Comparator} to use to compare two {@link Person}s.
     */
    public static Comparator<Person> getPersonTargetNameComparator()
    {
        return new PersonTargetNameComparator();
    }

    public static Comparator<Person> getPersonSiteComparator()
    {
        return new PersonSiteComparator();
    }

    public static Comparator<Person> getPersonPreferredTimezoneComparator()
    {
        return new PersonPreferredTimezoneComparator();
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.model.Person#getWebUpdated()
     */
    public Long getWebUpdated()
    {
        return webUpdated;
    }

    /**
     * @see com.mitebex.apex.model.Person#setWebUpdated(java.lang.Long)
     */
    public void setWebUpdated(Long webUpdated)
    {
        this.webUpdated = webUpdated;
    }

    /**
     * Checks whether this person can be reached through at least one owned device.
     */
    protected boolean doNotificationReachableCheck(StringBuffer buf, Map<String, Recipient> recipientsChecked)
    {
        boolean reachable = isNotifiable();

        // Only check the devices if the user is in a valid state to be reached
        if (reachable == true)
        {
            // Reset reachability as a user is only reachable if at least one
            // of their devices is reachable.
            reachable = false;
            Iterator<Device> iter = getOwnedDevices().iterator();
            while (iter.hasNext())
            {
                if ((iter.next()).isNotificationReachable(buf, recipientsChecked) == true)
                {
                    reachable = true;

                    // break out of loop one a successful device is found
                    break;
                }
            }
        }

        // If the user is not visible now return blank and 
        // return false as we cannot send them th message.
        if (reachable == false)
        {
            buf.setLength(0);
            buf.append(logString(LogMessages.PERSON_INVALID_NOW));
        }

        return reachable;

    }

    /**
     * Checks whether this person can be reached through at least one owned
     * device at the given time.
     */
    protected boolean doNotificationReachableCheck(StringBuffer buf, Map<String, Recipient> recipientsChecked, Date time)
    {
        boolean reachable = isNotifiable();

        // Only check the devices if the user is in a valid state to be reached
        if (reachable == true)
        {
            // Reset reachability as a user is only reachable if at least one
            // of their devices is reachable.
            reachable = false;
            Iterator<Device> iter = getOwnedDevices().iterator();
            while (iter.hasNext())
            {
                if ((iter.next()).isNotificationReachable(buf, recipientsChecked, time) == true)
                {
                    reachable = true;

                    // break out of loop one a successful device is found
                    break;
                }
            }
        }

        // If the user is not visible now return blank and 
        // return false as we cannot send them th message.
        if (reachable == false)
        {
            buf.setLength(0);
            buf.append(logString(LogMessages.PERSON_INVALID_NOW));
        }

        return reachable;

    }

    /**
     * Marks this person as deleted and, if deleted, clears its associations.
     */
    public void setIsDeleted(boolean isDeleted)
    {
        super.setIsDeleted(isDeleted);

        if (isDeleted == true)
        {
            // The users should have no assocations since the object has been deleted
            this.removeAssociations();

            // Set all the 1:m or m:m~ relationshipts to null after the removeAssociations()
            this.setCurrentSite(null);
            this.setPreferredLanguage(null);
            this.setPreferredTimezone(null);
            this.setPhoneCredential(null);
            this.setWebCredential(null);

            this.getAdministrativeGroups().clear();
            this.getActualFavouritePersons().clear();
            this.getActualFavouriteCoverages().clear();
            this.getCustomAttributes().clear();
            this.getCustomValueMap().clear();
            this.getOwnedTeamTemplates().clear();
            this.getFastAccessScenarios().clear();
            this.getSupervisors().clear();
            this.getVacationReplacements().clear();

        }
    }

    /**
     * Gets the TeamTemplate memberships for this {@link Person}.
     * @return The TeamTemplate memberships for this {@link Person}.
     */
    public Set<TeamTemplate> getTeamTemplateMemberships()
    {
        if (teamTemplateMemberships == null) teamTemplateMemberships = new HashSet<TeamTemplate>();
        return teamTemplateMemberships;
    }

    /**
     * Sets the TeamTemplate memberships for this {@link Person}.
     * @param teamTemplateMemberships The TeamTemplate memberships for this {@link Person}.
     */
    public void setTeamTemplateMemberships(Set<TeamTemplate> teamTemplateMemberships)
    {
        this.teamTemplateMemberships = teamTemplateMemberships;
    }

    /**
     * Gets the {@link Person} {@link Person}s that they are a favourite 
     * of.
     * @return The {@link Person} {@link Person}s that they are a 
     *         favourite of.
     */
    public Set<Person> getFavouriteMemberships()
    {
        if (favouriteMemberships == null) favouriteMemberships = new HashSet<Person>();
        return favouriteMemberships;
    }

    /**
     * Sets the favourite memberships of this {@link Person} as 
     * {@link Person}s.
     * @param favouriteMemberships The favourite memberships of this 
     *                             {@link Person} as {@link Person}s.
     */
    public void setFavouriteMemberships(Set<Person> favouriteMemberships)
    {
        this.favouriteMemberships = favouriteMemberships;
    }

    /**
     * Removes the user from the {@link TeamTemplate}s they belong to.
     */
    private void removeTeamTemplateUser()
    {
        for (Iterator<TeamTemplate> it = new HashSet<TeamTemplate>(this.getTeamTemplateMemberships()).iterator(); it.hasNext();)
        {
            TeamTemplate teamTemplate = it.next();
            teamTemplate.removeMember(this);
        }
    }

    private void removeFavoriteMemberships()
    {
        for (Iterator<Person> it = new HashSet<Person>(this.getFavouriteMemberships()).iterator(); it.hasNext();)
        {
            Person person = it.next();
            person.removeFavouritePerson(this);
        }
    }

    private void removeGroupSupervisor()
    {
        for (Iterator<Group> it = new HashSet<Group>(this.getCoveragesSupervised()).iterator(); it.hasNext();)
        {
            Group group = it.next();
            group.getSupervisors().remove(this);
        }
    }

    private void removeDynamicTeamSupervisor()
    {
        for (Iterator<DynamicTeam> it = new HashSet<DynamicTeam>(this.getDynamicTeamsSupervised()).iterator(); it.hasNext();)
        {
            DynamicTeam dt = it.next();
            dt.removeSupervisor(this);
        }
    }

    private void removeScenarioSupervisor()
    {
        for (Iterator<Scenario> it = new HashSet<Scenario>(this.getSupervisedScenarios()).iterator(); it.hasNext();)
        {
            Scenario scenario = it.next();
            scenario.removeSupervisor(this);
        }
    }

    private void removeTargetVacationReplacements()
    {
        for (Iterator<VacationReplacement> it = new HashSet<VacationReplacement>(this.getTargetVacationReplacements()).iterator(); it.hasNext();)
        {
            // Remove also from the source
            VacationReplacement replacement = it.next();
            replacement.getVacationer().removeVacationReplacement(replacement);
            removeTargetVacationReplacement(replacement);
        }
    }

    private void removeVacationReplacements()
    {
        for (Iterator<VacationReplacement> it = new HashSet<VacationReplacement>(this.getVacationReplacements()).iterator(); it.hasNext();)
        {
            VacationReplacement replacement = it.next();
            replacement.getReplacement().removeTargetVacationReplacement(replacement);
            this.removeVacationReplacement(replacement);
        }

    }

    public boolean isWebCredentialModified()
    {
        if (this.getWebCredential() != null) return this.getWebCredential().isModified();
        return true;
    }

    public boolean isPhoneCredentialModified()
    {
        if (this.getPhoneCredential() != null) return this.getPhoneCredential().isModified();
        return true;
    }

    public void clearCredentialsModified()
    {
        if (this.getWebCredential() != null) this.getWebCredential().clearModified();
        if (this.getPhoneCredential() != null) this.getPhoneCredential().clearModified();
    }

    /**
     * Gets the {@link Person} designated as this person's replacement.
     * @return The replacement {@link Person}.
     */
    public Person getReplacement()
    {
        return replacement;
    }

    /**
     * @param replacement The {@link Person} designated as this person's replacement.
     */
    public void setReplacement(Person replacement)
    {
        this.replacement = replacement;
    }

    /**
     * Get the time and date of the last login by this User.
     * @return The date of the last login.
     */
    public Date getLastLogin()
    {
        return lastLogin;
    }

    /**
     * Set the time and date of the last login by this User.
     * @param lastLogin The date of the last login.
     */
    public void setLastLogin(Date lastLogin)
    {
        this.lastLogin = lastLogin;
    }

    /**
     * Updates the lastLogin date to the current date.
     */
    public void updateLastLogin()
    {
        this.setLastLogin(new Date());
    }

    /**
     * Get the date and time at which this user was locked out.  This is compared against later
     * dates to check if it is ok for the user to log in again
     * @return Date time of the lock out.
     */
    public Date getLockOutTime()
    {
        return lockOutTime;
    }

    public void setLockOutTime(Date lockOutTime)
    {
        this.lockOutTime = lockOutTime;
    }

    /**
     * Updates the lockOut date to the current date.
     */
    public void updateLockOutTime()
    {
        setLockOutTime(new Date());
    }
    

    public AccessService getAccessService()
    {
        return accessService;
    }

    public void setAccessService(AccessService accessService)
    {
        this.accessService = accessService;
    }

    public int getLockOutCounter()
    {
        return lockOutCounter;
    }

    public void setLockOutCounter(int lockOutCounter)
    {
        this.lockOutCounter = lockOutCounter;
    }
    
    /**
     * Returns true if the user is locked out from logging in
     */
    public boolean isLockedOut()
    {
        OrgPasswordPolicy orgPasswordPolicy = getOrganization().getPasswordPolicy();
        if(getLockOutTime() != null)
        {
            long now = (new Date()).getTime(); // current time;
            long lock = getLockOutTime().getTime(); // lockout time
            long duration = orgPasswordPolicy.getLockoutDuration() * 60 * 1000; // duration in milliseconds
            
            // if duration is 0 then the user remains locked out forever
            if(duration == 0)
            {
                return true;
            }

            // if the current time is before the locked out time plus duration, then they remain locked out
            if(now - lock < duration)
            {
                return true;
            }
            else
            {
                return false;
            }
        } else {
            return false;
        }
    }
    
    public void resetLockedOut()
    {
        this.setLockOutTime(null);
        this.setLockOutCounter(0);
    }

/**
 * A comparator that compares two Person objects based on their display name.
 */
public static class DefaultPersonComparator implements Comparator<Person> {
    /**
     * {@inheritDoc}
     */
    @Override
    public int compare( Person person1, Person person2 ) {
        if ( person1 == null || person2 == null ) {
            throw new ClassCastException( new LogProxy( DefaultPersonComparator.class ).logString(
                LogMessages.INVALID_PER_NULL_COMPARE, new Object[0] ) );
        }

        return person1.getDisplayName().compareToIgnoreCase( person2.getDisplayName() );
    }
}

/**
 * A comparator that compares two Person objects based on the display name of their preferred time zone.
 */
public static class PersonPreferredTimezoneComparator implements Comparator<Person> {
    /**
     * {@inheritDoc}
     */
    @Override
    public int compare( Person person1, Person person2 ) {
        if ( person1 == null || person2 == null ) {
            throw new ClassCastException( new LogProxy( PersonPreferredTimezoneComparator.class ).logString(
                LogMessages.INVALID_PER_NULL_COMPARE, new Object[0] ) );
        }

        return person1.getPreferredTimezone().getTimeZone().getDisplayName()
                        .compareTo( person2.getPreferredTimezone().getTimeZone().getDisplayName() );
    }
}

/** 
 * A comparator that compares two Person objects based on the name of their current site.
 */
public static class PersonSiteComparator implements Comparator<Person> {
    /**
     * {@inheritDoc} 
     */
    @Override
    public int compare(Person person1, Person person2) {  
        if (person1 == null || person2 == null) {
            throw new ClassCastException(new LogProxy(PersonSiteComparator.class).logString(
                    LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
        }

        return person1.getCurrentSite().getName().compareTo(
                person2.getCurrentSite().getName());
    }
}

/**
 * A comparator that compares two Person objects based on their target name.
 */
public static class PersonTargetNameComparator implements Comparator<Person> {
    /**
     * {@inheritDoc}
     */
    @Override
    public int compare( Person person1, Person person2 ) {
        if ( person1 == null || person2 == null ) {
            throw new ClassCastException( new LogProxy( PersonTargetNameComparator.class ).logString(
                LogMessages.INVALID_PER_NULL_COMPARE, new Object[0] ) );
        }

        return person1.getTargetName().compareToIgnoreCase( person2.getTargetName() );
    }
}
}
