/*
 * Manages device records for people: it builds typed device objects, saves them with a default
 * round-the-clock timeframe and a recalculated description, and runs a test cycle in which a
 * random four-digit code is sent to a device, stored with PENDING status, and later compared with
 * a code the user enters. Most lookups pass straight to the device DAO, while person,
 * notification, service provider, license, locale, group and message collaborators are injected
 * through setters and must be wired before the methods that use them run. Deleting a device first
 * detaches it from enhanced messages, notifications, its owner and its teams, and only then
 * deletes it. Apple push devices are registered or refreshed from a DTO and disabled from feedback
 * timestamps, and text phone numbers and country codes are checked in one of two modes chosen by a
 * DAO flag.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.DevicesPage;
import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.LocaleDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.ApplePushDevice;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.FaxDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.StandardDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.devices.dto.ApplePushDeviceDTO;
import com.mitebex.apex.model.devices.dto.DeviceDTO;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.apex.model.time.DeviceTimeframeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.foundation.type.DSCacheProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Implementation of the DeviceService
 */
public class DeviceServiceImpl extends TelviRoObject implements DeviceService {

    /**
     * Lowest validation code. testDevice adds it to nextInt(FOUR_DIGIT_MAX_ADD), so codes run from
     * 1000 to 9999 and always have exactly four digits.
     */
    private static final int FOUR_DIGIT_MIN = 1000;

    /**
     * Exclusive bound for nextInt. Values 0..8999 plus 1000 give at most 9999, so a code never
     * reaches five digits.
     */
    private static final int FOUR_DIGIT_MAX_ADD = 9000;

    /**
     * Backs nearly every lookup and save in this class. It is set only through setDeviceDAO and
     * read through getDeviceDAO.
     */
    private DeviceDAO deviceDAO;

    private OrganizationDAO organizationDAO;

    private NotificationService notificationService;

    private PersonService personService;

    private ServiceProviderService serviceProviderService;

    private EnhancedMessageDAO enhancedMessageDAO;

    private GroupDAO groupDAO;

    private LocaleDAO localeDAO;

    /**
     * Consulted for the Apple push license in putDevice and for the express-version and Apple push
     * checks in getDeviceTypeList.
     */
    private LicenseService licenseService;

    /**
     * One validator per service instance. Only validateTextPhoneNumber uses it, choosing the with-
     * or without-country-code check from isTextPhoneUsingCountryCode.
     */
    private final PhoneNumberValidator phoneNumberValidator = new PhoneNumberValidator();

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getDeviceTypeByName(java.lang.String)
    */
    @Override
    public DeviceType getDeviceTypeByName(final String deviceTypeName) {
        // Enum.valueOf needs the exact constant name and is case-sensitive. An unknown name throws
        // IllegalArgumentException and a null name throws NullPointerException.
        return Enum.valueOf(DeviceType.class, deviceTypeName);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#isConfiguredDeviceType(com.mitebex.apex.model.devices.DeviceType, com.mitebex.apex.model.location.Organization)
    */
    @Override
    public boolean isConfiguredDeviceType(final DeviceType deviceType, final Organization organization) {
        final Collection<UserServiceProvider> serviceProviders = this.getDeviceDAO().getServiceProvidersForDeviceType(deviceType, organization);
        if (serviceProviders.isEmpty())
            return false;
        // A type counts as configured only when at least one provider returned for it has protocol
        // providers. Providers that exist but have none still give false.
        for (final UserServiceProvider serviceProvider : serviceProviders) {
            if (serviceProvider.hasProtocolProviders()) {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getStandardDeviceNameList(com.mitebex.apex.model.devices.DeviceType)
    */
    @Override
    public SortedSet<StandardDeviceName> getStandardDeviceNameList(final DeviceType deviceType) {
        return this.getDeviceDAO().getStandardDeviceNameList(deviceType);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getAvailableStandardDeviceNames(com.mitebex.apex.model.devices.DeviceType, java.util.Collection)
    */
    @Override
    public SortedSet<StandardDeviceName> getAvailableStandardDeviceNames(final DeviceType deviceType,
                                                                         final Collection<OrgDeviceName> namesInUse) {
        // Names the organization already uses are removed from the set in place. Org names without
        // a standard name (null) are skipped. For example, standard names {A, B, C} with A in use
        // plus a custom name leave {B, C}.
        final SortedSet<StandardDeviceName> allNamesForType = getStandardDeviceNameList(deviceType);
        for (final OrgDeviceName orgName : namesInUse) {
            final StandardDeviceName nameToRemove = orgName.getStandardDeviceName();
            if (nameToRemove != null) {
                allNamesForType.remove(nameToRemove);
            }
        }
        return allNamesForType;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#saveOrUpdateDevice(java.lang.String, com.mitebex.apex.model.time.RepeatingPattern)
    */
    @Override
    public Device saveOrUpdateDevice(final String deviceId, final RepeatingPattern rule) {
        // A non-numeric id throws NumberFormatException. A rule id of 0 marks a new rule to add.
        // Any other id edits the matching included rule in place.
        final Device d = this.getDevice(Long.parseLong(deviceId));
        if (rule.getId() == 0L) {
            // The device has no timeframe yet, so one is created, named from the target and device
            // names, and linked in both directions before the rule is added.
            if (d.getDeviceTimeframe() == null) {
                final DeviceTimeframe timeFrame = new DeviceTimeframeImpl();
                timeFrame.setName("TIMEFRAME - " + d.getTargetName() + " - " + d.getName());
                timeFrame.setDevice(d);
                d.setDeviceTimeframe(timeFrame);
            }
            d.getDeviceTimeframe().addIncludeRule(rule);
            // The owner organization's time zone is applied again each time a rule is added.
            d.getDeviceTimeframe().changeTimeZone(d.getOwnerOrgTimeZone());
        } else {
            // This branch expects the device to have a timeframe already. An id that matches no
            // included rule changes nothing, but the device is still checked and saved below. A
            // matching rule must be a RepeatingPattern, or the cast throws ClassCastException.
            for (final DateRule incRule : d.getDeviceTimeframe().getIncludedRules()) {
                if (incRule.getId() == rule.getId()) {
                    final RepeatingPattern repeatingPattern = (RepeatingPattern) incRule;
                    repeatingPattern.setDescription(rule.getDescription());
                    repeatingPattern.setDayList(rule.getDayList());
                    repeatingPattern.setTimeZoneId(rule.getTimeZoneId());
                    repeatingPattern.setInitialStartDate(rule.getInitialStartDate());
                    repeatingPattern.setInitialEndDate(rule.getInitialEndDate());
                    repeatingPattern.setExcludeHolidays(rule.isExcludeHolidays());
                    repeatingPattern.setVisible(rule.isVisible());
                }
            }
        }
        // Business rules run before the save. If they throw, nothing is persisted.
        this.checkDeviceDetails(d);
        this.getDeviceDAO().saveOrUpdateDevice(d);
        return d;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#saveStandardDeviceName(com.mitebex.apex.model.devices.StandardDeviceName)
    */
    @Override
    public void saveStandardDeviceName(final StandardDeviceName stdDeviceName) {
        this.getDeviceDAO().saveStandardDeviceName(stdDeviceName);
    }

    /**
     * A null name returns null and makes no DAO call. Otherwise the merged instance returned by
     * the DAO is the one saved and returned, so callers should keep that object rather than their
     * argument.
     */
    public OrgDeviceName saveOrUpdateOrgDeviceName(final OrgDeviceName orgDeviceName) {
        if (orgDeviceName != null) {
            final OrgDeviceName persistedName = this.getDeviceDAO().mergeOrgDeviceName(orgDeviceName);
            this.getDeviceDAO().saveOrUpdateOrgDeviceName(persistedName);
            return persistedName;
        } else {
            return null;
        }
    }

    /**
     * Each name is merged here and then handed to saveOrUpdateOrgDeviceName, which merges it again
     * before saving. The result keeps the input order and holds the persisted instances. A null
     * collection throws at size().
     */
    public Collection<OrgDeviceName> saveOrUpdateOrgDeviceNames(final Collection<OrgDeviceName> orgDeviceNames) {
        final Collection<OrgDeviceName> persistedNames = new ArrayList<OrgDeviceName>(orgDeviceNames.size());
        for (final OrgDeviceName orgDeviceName : orgDeviceNames) {
            final OrgDeviceName persistedName = this.getDeviceDAO().mergeOrgDeviceName(orgDeviceName);
            this.saveOrUpdateOrgDeviceName(persistedName);
            persistedNames.add(persistedName);
        }
        return persistedNames;
    }

    /**
     * Checks the device profile parameters against certain business rules.
     *
     * @param device The Device whose profile needs to be checked.
     */
    protected void checkDeviceDetails(final Device device) {
        // isValid returns error text, and an empty string means the pager is valid. Any other text
        // becomes the message of an invalid-property exception.
        if (device instanceof NumericPagerDevice) {
            final String error = ((NumericPagerDevice) (device)).isValid();
            if (!error.isEmpty()) {
                throw new TelviRoInvalidPropertyException(error);
            }
        } else if (device instanceof TextPhoneDevice) {
            // Runs only when the text phone has no country and country-code mode is on. The owner,
            // the owner's current site and its country id must all be present, or this line
            // throws.
            if (((TextPhoneDevice) device).getCountry() == null && isTextPhoneUsingCountryCode()) {
                final Long countryId = device.getOwner().getCurrentSite().getCountryId();
                // The id is converted to a string because this lookup takes the country id as
                // text.
                final Country country = this.getLocaleDAO().getCountryById(countryId.toString());
                //Default the country code from the User's current site.
                ((TextPhoneDevice) device).setCountry(country.getCountryCode());
            }
        }
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#saveOrUpdateDevice(com.mitebex.apex.model.Device)
    */
    @Override
    public Device saveOrUpdateDevice(final Device device) {
        // A new device always gets a fresh 24/7 timeframe in the owner organization's time zone,
        // replacing any timeframe set on it before. This happens before the business-rule check
        // and the save.
        if (device.isNew()) {
            final DeviceTimeframe defaultTimeframe = DeviceTimeframeImpl.getDefaultTwentyFourSevenTimeframe(
                    device.getOwnerOrgTimeZone(), device);
            defaultTimeframe.setDevice(device);
            device.setDeviceTimeframe(defaultTimeframe);

            // A new device will require a sequence number
            if (device.getSequence() < 0) {
                device.setNextSequence();
            }
        }

        //check for any new device business rules
        this.checkDeviceDetails(device);

        // The save happens before the description is recalculated. The description below is then
        // set on the returned object after the DAO call.
        this.getDeviceDAO().saveOrUpdateDevice(device);

        /*
        Recalculate the description from the device details.
         */
        final String description = createDescription(device);
        // The description is null only when the device's details are null. In that case the
        // existing description is kept.
        if (description != null) {
            device.setDescription(description);
        }
        return device;
    }

    /**
     * BROWSER gives "Invalid Device", the eleven listed types give the device's details, and any
     * other type gives "Unknown Device". A null type throws NullPointerException at the switch.
     */
    public String createDescription(final Device d) {
        String description = "Unknown Device";
        final DeviceType devType = d.getType();
        switch (devType) {
            case BROWSER:
                description = "Invalid Device";
                break;
            case TEXT_PAGER:
            case EMAIL:
            case IM:
            case NUMERIC_PAGER:
            case TEXT_PHONE:
            case VIRTUAL:
            case VOICE:
            case BES:
            case GENERIC:
            case APPLE_PUSH:
            case FAX:
                description = d.getDetails();
                break;
            default:
                break;
        }
        return description;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getDevice(long)
    */
    @Override
    public Device getDevice(final long deviceId) {
        return this.getDeviceDAO().getDevice(deviceId);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getAppleDevice(java.lang.String)
    */
    @Override
    public Collection<ApplePushDevice> getAppleDevice(final String apnToken) {
        return this.getDeviceDAO().getAppleDevice(apnToken);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#disableAppleDevice(org.apache.log4j.Logger, java.util.Map)
    */
    @Override
    public Collection<ApplePushDevice> disableAppleDevice(final Logger logger,
                                                          final Map<String, Date> feedback) {
        // Each feedback entry maps a token to a time. The token is lower-cased before lookup, so
        // stored tokens are expected in lower case.
        final Collection<ApplePushDevice> disabledDevices = new ArrayList<ApplePushDevice>();
        for (final Map.Entry<String, Date> e : feedback.entrySet()) {
            logger.debug(logString(LogMessages.APPLE_PUSH_FEEDBACK,
                    e.getKey(), e.getValue()));
            final Collection<ApplePushDevice> devices = getAppleDevice(e.getKey().toLowerCase());
            for (final ApplePushDevice d : devices) {
                // A device updated strictly after the feedback time is kept. For example, a device
                // updated at 10:05 against feedback at 10:00 stays active, while one updated at
                // 09:55, or exactly at 10:00, is disabled.
                if (d.getLastUpdate().after(e.getValue())) {
                    logger.debug(logString(LogMessages.APPLE_PUSH_NOT_DISABLED,
                            d.getTypeAheadDisplayName(), d.getOrganization().getName()));
                    continue;
                }
                logger.info(logString(LogMessages.APPLE_PUSH_DISABLED,
                        d.getTypeAheadDisplayName(), d.getOrganization().getName()));
                d.setStatus(DeviceStatus.INACTIVE);
                // Each disabled device is saved through saveOrUpdateDevice, so business rules and
                // the description refresh run for it too.
                saveOrUpdateDevice(d);
                disabledDevices.add(d);
            }
        }
        return disabledDevices;
    }

    @Override
    public Device getDeviceInOrg(long deviceId, long orgId) {
        return this.getDeviceDAO().getDeviceInOrg(deviceId, orgId);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getDeviceByOrgExternalKey(long, com.mitebex.apex.model.devices.DeviceType, java.lang.String)
    */
    @Override
    public Device getDeviceByOrgExternalKey(final long orgId, final DeviceType deviceType, final String externalKey) {
        // A found device is saved again through saveOrUpdateDevice, which reruns the business
        // rules and recalculates its description. A missing device is returned as null without a
        // save.
        final Device device = this.getDeviceDAO().getDevice(orgId, deviceType, externalKey);
        if (device != null) {
            this.saveOrUpdateDevice(device);
        }
        return device;
    }


    public boolean deviceNameExistsForOrg(final String deviceName, final Organization org) {
        return this.getDeviceDAO().deviceNameExistsForOrg(deviceName, org);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getDevices(java.util.List)
    */
    @Override
    public Collection<Device> getDevices(final List<String> deviceIds) {
        // A null list is rejected with an exception. The DAO result is rebuilt to follow the order
        // of the requested ids, reusing and clearing the DAO's collection. For example, ids
        // ["7","3"] with the DAO returning devices 3 and 7 give [7, 3]. An id with no device gives
        // a null entry, a repeated id gives a repeated device, and a non-numeric id throws
        // NumberFormatException.
        if (deviceIds == null)
            throw new TelviRoInvalidArgumentException("Cannot use NULL list of Device IDs");
        Collection<Device> devices = this.getDeviceDAO().getDevices(deviceIds);
        final Map<Long, Device> deviceMap = new HashMap<Long, Device>();
        for (final Device device : devices) {
            deviceMap.put(Long.valueOf(device.getId()), device);
        }
        devices.clear();
        final Iterator<String> iter = deviceIds.iterator();
        while (iter.hasNext()) {
            final Long id = Long.valueOf(iter.next());
            devices.add(deviceMap.get(id));
        }
        return devices;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#createDevice(com.mitebex.apex.model.Person)
    */
    @Override
    public Device createDevice(final Person owner) {
        // The device gets only an owner: no type, provider or timeframe, and it is not saved.
        final Device device = new DeviceImpl();
        device.setOwner(owner);
        return device;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getDevicesByTestStatus(com.mitebex.apex.model.Person, com.mitebex.apex.model.DeviceTestStatus)
    */
    @Override
    public SortedSet<Device> getDevicesByTestStatus(final Person owner, final DeviceTestStatus testStatus) {
        return this.getDeviceDAO().getDevicesByTestStatus(owner, testStatus);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#testDevices(com.mitebex.apex.model.Person, java.util.List, java.util.Map)
    */
    @Override
    public void testDevices(final Person sender, final List<String> deviceIds, final Map<String, String> messageTemplates) {
        // A null list or sender is a silent no-op. Devices are tested one at a time, so if one
        // fails, the devices before it stay PENDING with their codes.
        if ((deviceIds == null) || (sender == null))
            return;
        for (final String deviceId : deviceIds) {
            testDevice(sender, deviceId, messageTemplates);
        }
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#testDevice(com.mitebex.apex.model.Person, java.lang.String, java.util.Map)
    */
    @Override
    public void testDevice(final Person sender, final String deviceId, final Map<String, String> messageTemplates) {
        if ((deviceId == null) || (sender == null))
            return;
        // A non-numeric id throws NumberFormatException. The device must exist, because its name
        // feeds the templates.
        final Device d = this.getDevice(Long.parseLong(deviceId));
        // The code comes from SecureRandom and falls in 1000..9999, as set by the two constants.
        final Random randomGenerator = new SecureRandom();
        final int validationCode = randomGenerator.nextInt(FOUR_DIGIT_MAX_ADD) + FOUR_DIGIT_MIN;

        final StringBuilder payloadBuilder = new StringBuilder();
        final StringBuilder abbreviatedBuilder = new StringBuilder();

        // Locale.US fixes number formatting, so the code is not written with other locale digits
        // or grouping.
        final Formatter payloadFormatter = new Formatter(payloadBuilder, Locale.US);
        final Formatter abbreviatedFormatter = new Formatter(abbreviatedBuilder, Locale.US);

        // The "PAYLOAD" and "ABBREVIATED" templates get the device name and then the code as
        // format arguments. A template such as "%s code %d" gives "Pager code 4821". A missing
        // template key passes a null format, and Formatter.format throws NullPointerException.
        payloadFormatter.format(messageTemplates.get("PAYLOAD"), d.getName(), validationCode);
        abbreviatedFormatter.format(messageTemplates.get("ABBREVIATED"), d.getName(), validationCode);

        final String payload = payloadBuilder.toString();
        final String abbreviated = abbreviatedBuilder.toString();

        // The message is sent before the device state changes. If injection throws, the device is
        // not marked PENDING and its code is not stored.
        this.getNotificationService().injectValidationMessage(sender, d, messageTemplates.get("SUBJECT"), payload, abbreviated, validationCode);
        // validateDevices later reads the PENDING status and the stored code. Both must be saved
        // together, which saveOrUpdateDevice does below.
        d.setTestStatus(DeviceTestStatus.PENDING);
        d.setValidationCode(Integer.valueOf(validationCode));
        this.saveOrUpdateDevice(d);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#resetDevices(java.util.List)
    */
    @Override
    public void resetDevices(final List<String> deviceIds) {
        // A null list is a no-op. Each id must parse and resolve to a device. The device returns
        // to UNTESTED and its stored code is cleared, so an earlier PENDING code can no longer
        // validate it.
        if (deviceIds == null) {
            return;
        }
        for (final String s : deviceIds) {
            final long deviceId = Long.parseLong(s);
            final Device d = getDevice(deviceId);
            d.setTestStatus(DeviceTestStatus.UNTESTED);
            d.setValidationCode(null);
            this.saveOrUpdateDevice(d);
        }
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#validateDevices(java.util.Map)
    */
    @Override
    public Collection<Long> validateDevices(final Map<Long, String> validationCodes) {
        // Returns the ids that failed. An entry fails when its code is empty, its device is
        // missing, the device is not PENDING, or the code differs. For example, {5: "4821"} with
        // device 5 PENDING and code 4821 marks device 5 TESTED and it is not returned, while {6:
        // "1234"} for an UNTESTED device 6 returns 6.
        final Collection<Long> failedIds = new ArrayList<Long>();
        boolean valid = false;
        if (validationCodes == null) {
            return failedIds;
        }


        for (final Map.Entry<Long, String> entry : validationCodes.entrySet()) {
            final Device d = getDevice(entry.getKey().longValue());

            final String validationCodeStr = entry.getValue();
            if (!StringUtility.isEmptyString(validationCodeStr) && (d != null)) {
                // A non-numeric code throws NumberFormatException and stops the loop. Devices
                // validated earlier in the loop have already been saved.
                final int validationCode = Integer.parseInt(validationCodeStr);
                // The entered code is compared numerically with the stored code. Leading zeros in
                // the input do not matter, so "04821" matches 4821.
                if (d.getTestStatus().equals(DeviceTestStatus.PENDING) &&
                        (validationCode == d.getValidationCode())) {
                    d.setTestStatus(DeviceTestStatus.TESTED);
                    d.setValidationCode(null);
                    this.saveOrUpdateDevice(d);
                    valid = true;
                }
            }
            if (!valid) {
                failedIds.add(entry.getKey());
            }
            // The flag is reset for every entry so that one success does not cover the entries
            // after it.
            valid = false;
        }
        return failedIds;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#createEmailDevice(com.mitebex.apex.model.Person, com.mitebex.apex.model.devices.OrgDeviceName)
    */
    @Override
    public Device createEmailDevice(final Person owner, final OrgDeviceName deviceName) {
        // Builds an unsaved email device much like createDevice(owner, EMAIL). Here the type comes
        // from a DAO lookup of "email", and the given org device name is also set.
        final Device d = new EmailDevice();
        // Placeholder provider with a fixed id
        final OrgUserServiceProvider provider = new OrgUserServiceProvider();
        provider.setId(1);
        provider.setOrganization(owner.getOrganization());
        d.setProvider(provider);
        d.setOwner(owner);
        d.setOrganization(owner.getOrganization());
        final DeviceType deviceType = this.getDeviceDAO().getDeviceType("email");
        d.setType(deviceType);
        d.setCategory(RecipientCategory.DEVICE);
        d.setDeviceName(deviceName);
        d.setTargetName(owner.getTargetName());
        return d;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#createDevice(com.mitebex.apex.model.Person, com.mitebex.apex.model.devices.DeviceType)
    */
    @Override
    public Device createDevice(final Person owner, final DeviceType devType) {
        // Maps the type to its concrete device class. A null type and any type outside the eleven
        // listed, such as BROWSER, throw an invalid-argument exception with a logged message.
        Device d;

        if (devType == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DETYPE));
        } else if (devType.equals(DeviceType.EMAIL)) {
            d = new EmailDevice();
        } else if (devType.equals(DeviceType.VOICE)) {
            d = new VoiceDevice();
        } else if (devType.equals(DeviceType.TEXT_PHONE)) {
            d = new TextPhoneDevice();
        } else if (devType.equals(DeviceType.TEXT_PAGER)) {
            d = new TextPagerDevice();
        } else if (devType.equals(DeviceType.NUMERIC_PAGER)) {
            d = new NumericPagerDevice();
        } else if (devType.equals(DeviceType.VIRTUAL)) {
            d = new VirtualDevice();
        } else if (devType.equals(DeviceType.IM)) {
            d = new InstantMsgDevice();
        } else if (devType.equals(DeviceType.GENERIC)) {
            d = new GenDevice();
        } else if (devType.equals(DeviceType.BES)) {
            d = new BESDevice();
        } else if (devType.equals(DeviceType.APPLE_PUSH)) {
            d = new ApplePushDevice();
        } else if (devType.equals(DeviceType.FAX)) {
            d = new FaxDevice();
        } else {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.UNKNOWN_DETYPE, devType));
        }
        // Placeholder provider with a fixed id
        final OrgUserServiceProvider provider = new OrgUserServiceProvider();
        provider.setId(1);
        // The provider, the device's organization and its target name all come from the owner. The
        // device is not saved and gets its timeframe only when it first passes through
        // saveOrUpdateDevice.
        provider.setOrganization(owner.getOrganization());
        d.setProvider(provider);
        d.setOwner(owner);
        d.setOrganization(owner.getOrganization());
        d.setType(devType);
        d.setCategory(RecipientCategory.DEVICE);
        d.setTargetName(owner.getTargetName());
        return d;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#putDevice(long, com.mitebex.apex.model.devices.DeviceType, java.lang.String, com.mitebex.apex.model.devices.dto.DeviceDTO)
    */
    @Override
    public Device putDevice(final long userId, final DeviceType deviceType, final String deviceName, final DeviceDTO deviceDto) {
        // Only Apple push DTOs are accepted, and every other DTO is rejected. The license
        // component, the user and an org device name of the requested type must all exist, or an
        // exception is thrown before anything is created or saved.
        Device result = null;
        if (deviceDto instanceof ApplePushDeviceDTO) {
            if (!(getLicenseService().getLicenseComponentRegistry().
                    hasLicenseComponent(LicensedComponent.HAS_APPLE_PUSH))) {
                throw new TelviRoLicenseViolatedException("No licensed component found for APPLE_PUSH");
            }
            final Person user = this.getPersonService().getPerson(userId);
            if (user == null) {
                throw new TelviRoNotFoundException("Unknown user ID  " + userId);
            }
            final Organization org = user.getOrganization();
            final OrgDeviceName orgDeviceName = this.getOrganizationDAO().getOrgDeviceNameByName(org, deviceName);
            if ((orgDeviceName != null) && (orgDeviceName.getType().equals(deviceType))) {
                final ApplePushDeviceDTO applePushDeviceDto = (ApplePushDeviceDTO) deviceDto;
                // The lookup uses the stored org device name rather than the caller's text.
                // Matching in findUserDeviceFor ignores case.
                ApplePushDevice userApplePushDevice = (ApplePushDevice) findUserDeviceFor(user, deviceType, orgDeviceName.getName());
                if (userApplePushDevice == null) {
                    // New devices start ACTIVE and as emergency devices, with zero delay, a LOW
                    // priority threshold and internal ownership. The DTO status set below
                    // overrides the status chosen here.
                    userApplePushDevice = (ApplePushDevice) this.createDevice(user, deviceType);
                    userApplePushDevice.setDeviceName(orgDeviceName);
                    userApplePushDevice.setStatus(DeviceStatus.ACTIVE);
                    userApplePushDevice.setDelay(0);
                    userApplePushDevice.setPriorityThreshhold(NotificationPriority.LOW);
                    userApplePushDevice.setEmergencyDevice(true);
                    userApplePushDevice.setExternallyOwned(false);
                    // The placeholder provider set by createDevice is replaced with the
                    // organization's first provider that is not deleted. If there is none, an
                    // invalid-state exception is thrown and nothing is saved.
                    final OrgUserServiceProvider provider = findOrgUserServiceProviderFor(org, deviceType);
                    if (provider == null) {
                        throw new TelviRoInvalidStateException("No User Service Provider found for device type " + deviceType);
                    }
                    userApplePushDevice.setProvider(provider);
                }
                // Applies to new and existing devices alike. The DTO's status, token and Apple
                // device id overwrite what was stored, and the save then gives new devices their
                // default timeframe.
                userApplePushDevice.setStatus(DeviceStatus.convertToEnumType(deviceDto.getDeviceStatus()));
                userApplePushDevice.setApnToken(applePushDeviceDto.getApnDeviceToken());
                userApplePushDevice.setAppleDeviceId(applePushDeviceDto.getAppleDeviceId());
                result = this.saveOrUpdateDevice(userApplePushDevice);
            } else {
                throw new TelviRoNotFoundException("Unknown device  " + deviceType.getName() + " | " + deviceName);
            }
        } else {
            throw new TelviRoInvalidArgumentException("Not supported - Device Type " + deviceType.getName());
        }
        return result;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#findUserDeviceFor(com.mitebex.apex.model.Person, com.mitebex.apex.model.devices.DeviceType, java.lang.String)
    */
    @Override
    public Device findUserDeviceFor(final Person user, final DeviceType deviceType, final String deviceName) {
        // Returns the first owned device whose name matches ignoring case and whose type is equal,
        // or null if no device matches. The order depends on what getDevicesIOwn returns.
        Device result = null;
        final List<Device> userDeviceList = this.getPersonService().getDevicesIOwn(user);
        for (final Device device : userDeviceList) {
            if (device.getName().equalsIgnoreCase(deviceName) && device.getType().equals(deviceType)) {
                result = device;
                break;
            }
        }
        return result;
    }

    /**
     * Picks the first non-deleted provider in list order and reloads it by id through the service.
     * It returns null when the list is null, empty, or holds only deleted providers.
     */
    private OrgUserServiceProvider findOrgUserServiceProviderFor(final Organization org, final DeviceType deviceType) {
        OrgUserServiceProvider result = null;
        final List<OrgUserServiceProvider> providerList = this.getServiceProviderService().getOrgUserServiceProviderByOrgNameDeviceType(org.getName(),
                deviceType);
        if ((providerList != null) && (!providerList.isEmpty())) {
            for (final OrgUserServiceProvider provider : providerList) {
                if (!provider.getIsDeleted()) {
                    result = this.getServiceProviderService().getOrgUserServiceProvider(provider.getId());
                    break;
                }
            }
        }
        return result;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#deleteDevice(com.mitebex.apex.model.Device)
    */
    @Override
    public void deleteDevice(final Device device) {
        // Both delete overloads go through removeDevice, so references to the device are cleared
        // the same way before the DAO delete.
        this.removeDevice(device);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#deleteDevice(long)
    */
    @Override
    public void deleteDevice(final long deviceId) {
        final Device dev = this.getDeviceDAO().getDevice(deviceId);
        this.removeDevice(dev);
    }

    /**
     * Order matters. Enhanced messages are orphaned, notifications are delinked, and the device is
     * detached from its owner and from every team, all before the DAO delete, so no reference to
     * the device remains at deletion.
     */
    private void removeDevice(final Device device) {
        this.getEnhancedMessageDAO().orphanRecipientEnhancedMessages(device);
        this.getNotificationService().delinkDeviceNotifications(device);
        final Person owner = device.getOwner();
        if (owner != null) {
            owner.removeOwnedDevice(device);
        }
        // The loop runs over a copy, so it stays valid even if removeMember changes the device's
        // own membership collection.
        final Collection<Team> memberships = new ArrayList<Team>(device.getGroupMemberships());
        for (final Team membership : memberships) {
            membership.removeMember(device);
        }
        this.getDeviceDAO().deleteDevice(device);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#deleteDevices(java.util.Collection)
    */
    @Override
    public void deleteDevices(final Collection<String> deviceIds) {
        // A null collection is a no-op. Ids are deleted in order. A non-numeric id throws
        // NumberFormatException and stops the loop, and the devices before it are already deleted.
        if (deviceIds == null) {
            return;
        }
        for (final String devId : deviceIds) {
            deleteDevice(Long.parseLong(devId));
        }
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#deleteDeviceTimeframeRules(java.lang.String, java.util.Collection)
    */
    @Override
    public void deleteDeviceTimeframeRules(final String deviceId, final Collection<String> ruleIds) {
        final Device d = this.getDevice(Long.parseLong(deviceId));
        if (d != null) {
            // Counts the inclusive rules once, then lowers the count for each id processed. An id
            // that matches no rule still uses up one removal. For example, with 3 rules and ids
            // [a, b, c], a and b are removed and c is skipped.
            int numberOfRules = d.getDeviceTimeframe().getRules().getInclusiveRules().size();
            for (final String id : ruleIds) {
                // The last inclusive rule is never removed
                if (numberOfRules > 1) {
                    d.removeInclusiveRule(Long.parseLong(id));
                    --numberOfRules;
                }
            }
        }
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getPageOfDevices(com.mitebex.apex.model.Person, com.mitebex.apex.model.location.Organization, com.mitebex.apex.model.search.SearchCriteria, com.mitebex.apex.model.search.SearchCriteria, com.mitebex.apex.model.search.SearchCriteria, java.util.Collection, java.lang.String, java.lang.String, boolean, com.mitebex.apex.access.DefaultAdministrativeGroupImpl, int, int, java.util.Comparator, java.lang.String)
    */
    @Override
    public DevicesPage getPageOfDevices(final Person user, final Organization org, final SearchCriteria initialCriteria,
                                        final SearchCriteria deviceCriteria,
                                        final SearchCriteria customFieldCriteria,
                                        final Collection<String> excludedDeviceIds,
                                        final String permission, final String memberOfGroupName,
                                        final boolean filterActive, final DefaultAdministrativeGroupImpl role,
                                        final int pageNumber, final int pageSize,
                                        final Comparator<Group> comparator, final String sortDirectionLabel) {
        // A group is resolved only when a group name is given.
        Group group = null;
        if (!StringUtility.isEmptyString(memberOfGroupName)) {
            group = this.getGroupDAO().getCoverageByTargetName(org, memberOfGroupName);
            // With ALL logic, a missing group or one without team members means nothing can match,
            // so null is returned instead of a page. With other logic the search continues without
            // member criteria.
            if ((group == null || !group.hasTeamMembers()) && initialCriteria.getSearchCriteriaLogic() == SearchCriteriaLogic.ALL) {
                return null;
            }
        }
        final SearchCriteria memberOfCriteria = getMemberOfCriteria(group);
        return this.getDeviceDAO().getPageOfDevices(user, org, initialCriteria, deviceCriteria, customFieldCriteria,
                memberOfCriteria, excludedDeviceIds, permission, filterActive, role, pageNumber, pageSize,
                comparator, sortDirectionLabel);
    }

    /**
     * Builds ANY-logic criteria with one IN criterion on the group-member accessor for each owned
     * team, so a match in any team qualifies. Returns null when the group is null or has no team
     * members.
     */
    private SearchCriteria getMemberOfCriteria(final Group group) {
        if (group != null && group.hasTeamMembers()) {
            final SearchCriteria criteria = new HibernateSearchCriteriaImpl();
            criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
            for (final Team team : group.getOwnedTeams()) {
                final BasicSearchCriterionImpl basicCriterion = new BasicSearchCriterionImpl();
                basicCriterion.setSearchFieldName(PersonSearchFieldName.GROUP_MEMBER.getAccessorName());
                basicCriterion.setOperator(SearchType.IN);
                basicCriterion.setValue(team);
                criteria.addSearchCriterion(basicCriterion);
            }
            return criteria;
        }
        return null;
    }

    /**
     * A null user empties the collection.
     */
    private void filterDevicesForView(final Person user, final Collection<Device> devices) {

        if (user == null) {
            devices.clear();
            return;
        }

        if (devices == null) {
            return;
        }

        final Iterator<Device> iter = devices.iterator();
        while (iter.hasNext()) {
            final Device nextDevice = iter.next();
            final Person nextPerson = nextDevice.getOwner();

            // Hide devices of super-admins who are not company admins
            if (nextPerson.isSuperAdmin() && !nextPerson.isCompanyAdmin()) {
                iter.remove();
                continue;
            }

            // Keep devices whose owner the user may administer
            if (user.isCompanyAdmin() || user.hasUseAdminGroupPermission(nextPerson) || user.hasViewAdminGroupPermission(nextPerson)
                    || user.hasEditAdminGroupPermission(nextPerson)) {
                continue;
            }

            iter.remove();
        }
    }

    @Override
    public int countWithMatchingTerm(final Person person, final String term) {
        return getDeviceDAO().countWithMatchingTerm(person, term);
    }


    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#findWithMatchingTerm(com.mitebex.apex.model.Person, java.lang.String, int)
    */
    @Override
    public List<RecipientDescription> findWithMatchingTerm(final Person person, final String term, final int limit) {
        return getDeviceDAO().findWithMatchingTerm(person, term, limit);
    }

    /**
     * Applies the same rules as filterDevicesForView, but first drops every inactive device
     * whatever the viewer's rights.
     */
    private void filterActiveDevicesForView(final Person user, final Collection<Device> devices) {

        if (user == null) {
            devices.clear();
            return;
        }

        if (devices == null) {
            return;
        }

        final Iterator<Device> iter = devices.iterator();
        while (iter.hasNext()) {
            final Device nextDevice = iter.next();
            final Person nextPerson = nextDevice.getOwner();

            // user cannot see devices that are not active.
            if (!nextDevice.isActive()) {
                iter.remove();
                continue;
            }

            // Hide devices of super-admins who are not company admins
            if (nextPerson.isSuperAdmin() && !nextPerson.isCompanyAdmin()) {
                iter.remove();
                continue;
            }

            // Keep devices whose owner the user may administer
            if (user.isCompanyAdmin() || user.hasUseAdminGroupPermission(nextPerson) || user.hasViewAdminGroupPermission(nextPerson)
                    || user.hasEditAdminGroupPermission(nextPerson)) {
                continue;
            }

            iter.remove();
        }
    }

    /**
     * Keeps only devices whose owner is in the list, compared with equals through List.contains. A
     * null list or collection leaves everything unchanged.
     */
    private void filterDevicesForPersons(final List<Person> persons, final Collection<Device> devices) {
        if (devices == null || persons == null) {
            return;
        }

        final Iterator<Device> iter = devices.iterator();
        while (iter.hasNext()) {
            final Device nextDevice = iter.next();
            final Person nextPerson = nextDevice.getOwner();
            if (!persons.contains(nextPerson)) {
                iter.remove();
            }
        }
    }

    /**
     * Return all device IDs in the organization matching the given type.
     */
    @Override
    public Collection<Long> getAllDeviceIDsInOrgByType(final long orgId, final DeviceType type) {
        return this.getDeviceDAO().getAllDeviceIDsInOrgByType(orgId, type);
    }

    @Override
    public boolean isTextPhoneUsingCountryCode() {
        // This flag selects the phone-number and country-code validation modes and whether
        // checkDeviceDetails fills in a missing text phone country.
        return getDeviceDAO().isTextPhoneUsingCountryCode();
    }

    @Override
    public boolean validateTextPhoneNumber(final String textPhoneNumber) {
        // In country-code mode the number is checked with the country-code rule, and otherwise
        // with the local rule.
        if (isTextPhoneUsingCountryCode()) {
            return phoneNumberValidator.validateTextPhoneNumberWithCountryCode(textPhoneNumber);
        } else {
            return phoneNumberValidator.validateTextPhoneNumberWithoutCountryCode(textPhoneNumber);
        }
    }

    @Override
    public boolean validateTextPhone(final TextPhoneDevice textPhoneDevice) {
        // The number (the global PIN as text) and the country code must both pass. The country
        // check is skipped when the number fails.
        return validateTextPhoneNumber(textPhoneDevice.getGlobalPIN().toString()) && validateTextPhoneCountryCode(textPhoneDevice.getCountry());
    }

    @Override
    public boolean validateTextPhoneCountryCode(final String countryCode) {
        // In country-code mode the code must be non-empty, exactly two characters and known to the
        // locale DAO. For example, "US" passes if the DAO knows it, and "USA" fails on length
        // without a lookup. In the other mode only an empty code is valid.
        if (isTextPhoneUsingCountryCode()) {
            return !StringUtility.isEmptyString(countryCode) && countryCode.length() == 2 &&
                    (getLocaleDAO().getCountryByCode(countryCode) != null);
        } else {
            return StringUtility.isEmptyString(countryCode);
        }
    }

    private DeviceDAO getDeviceDAO() {
        return this.deviceDAO;
    }

    /**
     * No constructor sets the collaborators. Each setter must run before any method that uses the
     * matching field.
     */
    public void setDeviceDAO(final DeviceDAO deviceDAO) {
        this.deviceDAO = deviceDAO;
    }

    @Override
    public DeviceType getDeviceType(final String deviceTypeString) {
        return this.getDeviceDAO().getDeviceType(deviceTypeString);
    }

    @Override
    public DeviceType getDeviceTypeById(final String deviceId) {
        return this.getDeviceDAO().getDeviceTypeById(deviceId);
    }

    @Override
    public Collection<DeviceType> getDeviceTypesById(final Collection<String> deviceTypeIds) {
        // A null collection gives an empty set. Otherwise each id is resolved and added to a
        // TreeSet, so repeated ids collapse and results come back in enum order.
        if (deviceTypeIds == null) {
            return new TreeSet<DeviceType>();
        }
        final Collection<DeviceType> deviceTypes = new TreeSet<DeviceType>();
        for (final String deviceTypeID : deviceTypeIds) {
            deviceTypes.add(this.getDeviceTypeById(deviceTypeID));
        }
        return deviceTypes;
    }

    @Override
    public SortedSet<DeviceType> getDeviceTypeList() {
        // Starts from the viewable types and removes VOICE under an express license and APPLE_PUSH
        // when that component is not licensed. A new set is built on each call, so callers may
        // change it.
        final SortedSet<DeviceType> types = new TreeSet<DeviceType>();
        types.addAll(Arrays.asList(DeviceType.VIEWABLE_DEVICE_TYPES));
        final LicensedComponent component = getLicenseService().getLicensedVersionComponent();
        if (component.isVersionExpress()) {
            types.remove(DeviceType.VOICE);
        }
        if (!getLicenseService().getAllLicensedComponents().contains(LicensedComponent.HAS_APPLE_PUSH)) {
            types.remove(DeviceType.APPLE_PUSH);
        }
        return types;
    }

    @Override
    public SortedSet<DeviceType> getDeviceTypeList(final Organization org) {
        // A null organization gives an empty set. Otherwise the organization's valid types are
        // returned sorted in enum order.
        final List<DeviceType> result = new ArrayList<DeviceType>();
        if (org != null) {
            result.addAll(org.getValidDeviceTypes());
        }
        return new TreeSet<DeviceType>(result);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getAvailableDeviceTypes(java.util.Collection)
    */
    @Override
    public SortedSet<DeviceType> getAvailableDeviceTypes(final Collection<DeviceType> deviceTypes) {
        // The license-filtered list minus the given types, with BROWSER always removed. For
        // example, list {EMAIL, VOICE, FAX} with {EMAIL} given returns {VOICE, FAX}.
        final SortedSet<DeviceType> availableDevices = getDeviceTypeList();
        availableDevices.removeAll(deviceTypes);
        availableDevices.remove(DeviceType.BROWSER);
        return availableDevices;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#checkIfDeviceNameIsTaken(java.lang.String, java.lang.String, java.lang.String, long, long)
    */
    @Override
    public boolean checkIfDeviceNameIsTaken(final String deviceName,
                                            final String ownerExternalKey,
                                            final String ownerTargetname,
                                            final long currentDeviceId, final long orgId) {
        return this.getDeviceDAO().checkIfDeviceNameIsTaken(deviceName,
                ownerExternalKey, ownerTargetname,
                currentDeviceId, orgId);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#checkIfDeviceServiceProviderExists(java.lang.String, long)
    */
    @Override
    public boolean checkIfDeviceServiceProviderExists(final String serviceProviderName, final long orgId) {
        return this.getServiceProviderService().checkIfDeviceServiceProviderExists(serviceProviderName, orgId);
    }

    public OrganizationDAO getOrganizationDAO() {
        return this.organizationDAO;
    }

    public void setOrganizationDAO(final OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
    }

    public PersonService getPersonService() {
        return this.personService;
    }

    public void setPersonService(final PersonService personService) {
        this.personService = personService;
    }

    public NotificationService getNotificationService() {
        return this.notificationService;
    }

    public void setNotificationService(final NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public EnhancedMessageDAO getEnhancedMessageDAO() {
        return this.enhancedMessageDAO;
    }

    public void setEnhancedMessageDAO(final EnhancedMessageDAO enhancedMessageDAO) {
        this.enhancedMessageDAO = enhancedMessageDAO;
    }

    @Override
    public void validateDevice(final long deviceId) {
        // Marks the device TESTED directly, with no code comparison and whatever its status was.
        // ensureValidParameter checks the loaded device before any change.
        final Device device = this.getDeviceDAO().getDevice(deviceId);
        this.ensureValidParameter(device);
        device.setTestStatus(DeviceTestStatus.TESTED);
        device.setValidationCode(null);
        this.saveOrUpdateDevice(device);
    }

    @Override
    public int getDeviceCount(final Person p) {
        return this.getDeviceDAO().getDeviceCount(p);
    }

    @Override
    public ServiceProviderService getServiceProviderService() {
        return this.serviceProviderService;
    }

    public void setServiceProviderService(final ServiceProviderService serviceProviderService) {
        this.serviceProviderService = serviceProviderService;
    }

    public GroupDAO getGroupDAO() {
        return this.groupDAO;
    }

    public void setGroupDAO(final GroupDAO groupDAO) {
        this.groupDAO = groupDAO;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#castToTextPagerDevice(com.mitebex.apex.model.Device)
    */
    @Override
    public TextPagerDevice castToTextPagerDevice(final Device device) {
        // Cache proxies are unwrapped to their implementation and cast, and other devices are
        // handed to the DAO. The cast throws ClassCastException if the implementation is not a
        // text pager.
        if (device instanceof DSCacheProxy) {
            return (TextPagerDevice) ((DSCacheProxy) device).getImplementation(Device.class);
        }
        return this.getDeviceDAO().castToTextPagerDevice(device);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getDeviceFromDeviceTimeframeRule(java.lang.Long)
    */
    @Override
    public Device getDeviceFromDeviceTimeframeRule(final Long dateRuleId) {
        return this.getDeviceDAO().getDeviceFromDeviceTimeframeRule(dateRuleId);
    }

    public LicenseService getLicenseService() {
        return this.licenseService;
    }

    public void setLicenseService(final LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#checkIfDeviceTypeInUse(com.mitebex.apex.model.devices.DeviceType, com.mitebex.apex.model.location.Organization)
    */
    @Override
    public boolean checkIfDeviceTypeInUse(final DeviceType deviceType, final Organization org) {
        return this.getDeviceDAO().checkIfDeviceTypeInUse(deviceType, org.getId());
    }

    public void setLocaleDAO(final LocaleDAO localeDAO) {
        this.localeDAO = localeDAO;
    }

    public LocaleDAO getLocaleDAO() {
        return this.localeDAO;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#getMatchingDevices(java.lang.String, com.mitebex.apex.model.devices.DeviceType)
    */
    @Override
    public List<Long> getMatchingDevices(final String pin, final DeviceType type) {
       return this.getDeviceDAO().getMatchingDevices(pin, type);
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#disableMatchingTextPhoneDevices(java.lang.Long)
    */
    @Override
    public Set<Person> disableMatchingTextPhoneDevices(final Long deviceId) {
        // For a text phone, every text phone device with the same phone number is disabled, and
        // the distinct owners are collected in a HashSet. Any other device, or a null device,
        // returns an empty set.
        final Device device = getDevice(deviceId);
        final Set<Person> deviceOwners = new HashSet<Person>();
        if (device instanceof TextPhoneDevice) {
            final List<Long> deviceIds = getMatchingDevices(((TextPhoneDevice) device).getPhoneNumber(), DeviceType.TEXT_PHONE);
            for (final Long id : deviceIds) {
                deviceOwners.add(disableDevice(id).getOwner());
            }
        }
        return deviceOwners;
    }

    /* (non-Javadoc)
    * @see com.mitebex.apex.services.view.DeviceService#disableDevice(long)
    */
    @Override
    public Device disableDevice(final long deviceId) {
        // Only the status, set to INACTIVE, and the test status, set to UNTESTED, change on the
        // loaded device. The stored validation code is left as is. A missing device returns null.
        final Device device = getDevice(deviceId);
        if (device != null) {
            device.setStatus(DeviceStatus.INACTIVE);
            device.setTestStatus(DeviceTestStatus.UNTESTED);
        }
        return device;
    }
}
