/*
 * Manages notification devices owned by people in an organization, combining DAO lookups and
 * persistence with rules applied in memory. Creation methods build unsaved device objects.
 * saveOrUpdateDevice is the shared write path: it gives new devices a default 24/7 timeframe and
 * refreshes their description, and the test, reset, validate and lookup methods all write through
 * it. Checking a device takes two steps: testDevice sends a random four-digit code and marks the
 * device PENDING, and validateDevices later accepts that code back and marks the device TESTED.
 * Search methods query the DAO, then prune the returned set in place by owner and by what the
 * caller may view. Text in STRINGS is decoded once when the class loads.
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
import com.mitebex.apex.dao.ServiceProviderDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.StandardDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.DeviceSearchFieldName;
import com.mitebex.apex.model.search.DeviceSearchListFieldName;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PersonSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.apex.model.time.DeviceTimeframeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.utility.StringUtility;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Collaborators are plain fields filled through public setters, and the getters return them
 * without any null check, so each one must be set before a method that uses it runs.
 */
public class DeviceServiceImpl extends TelviRoObject implements DeviceService {

    /**
     * Lower bound of the validation code drawn in testDevice; together with FOUR_DIGIT_MAX_ADD it
     * fixes the range at 1000 through 9999.
     */
    private static final int FOUR_DIGIT_MIN = 1000;
    /**
     * Exclusive bound passed to nextInt: nextInt(9000) returns 0..8999, and adding 1000 gives
     * 1000..9999, so every code has exactly four digits.
     */
    private static final int FOUR_DIGIT_MAX_ADD = 9000;

    // Encoded text, decoded once when the class is loaded
    private static final String[] STRINGS = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    /**
     * Used by nearly every method below, always read through getDeviceDAO.
     */
    private DeviceDAO deviceDAO;
    private OrganizationDAO organizationDAO;
    /**
     * Sends the validation message in testDevice and unlinks notifications before a device is
     * deleted.
     */
    private NotificationService notificationService;
    private PersonService personService;
    private ServiceProviderDAO serviceProviderDAO;
    private EnhancedMessageDAO enhancedMessageDAO;
    private GroupDAO groupDAO;
    private LicenseService licenseService;

    @Override
    public DeviceType getDeviceTypeByName(String typeName) {
        // Uses Enum.valueOf, so the name must match a constant exactly, including case; an unknown
        // name raises IllegalArgumentException and null raises NullPointerException.
        return DeviceType.valueOf(DeviceType.class, typeName);
    }

    @Override
    public boolean isConfiguredDeviceType(DeviceType deviceType, Organization organization) {
        // The result is true only when the DAO returns at least one provider for the type in this
        // organization and at least one of those providers reports protocol providers; an empty
        // collection leaves false.
        boolean ret = false;

        Collection<UserServiceProvider> providers = getDeviceDAO().getServiceProvidersForDeviceType(deviceType, organization);
        if (!providers.isEmpty()) {
            boolean hasInternalProvider = false;
            for (UserServiceProvider usp : providers) {
                // The loop stops at the first provider with protocol providers, because one is
                // enough to count the type as configured.
                if (usp.hasProtocolProviders()) {
                    hasInternalProvider = true;
                    break;
                }
            }

            ret = hasInternalProvider;
        }

        return ret;
    }

    @Override
    public SortedSet<StandardDeviceName> getStandardDeviceNameList(DeviceType deviceType) {
        return getDeviceDAO().getStandardDeviceNameList(deviceType);
    }

    @Override
    public SortedSet<StandardDeviceName> getAvailableStandardDeviceNames(DeviceType deviceType,
            Collection<OrgDeviceName> organizationDeviceNames) {
        // Get all the standard device names of that device type
        SortedSet<StandardDeviceName> standardDeviceNameList = getStandardDeviceNameList(deviceType);

        // Remove names that already exist at the organization level
        for (OrgDeviceName orgDeviceName : organizationDeviceNames) {
            StandardDeviceName stdDeviceName = orgDeviceName.getStandardDeviceName();
            if (stdDeviceName != null) {
                // Removes names from the set the DAO returned, so what remains are the standard
                // names the organization has not adopted yet; organization names with no standard
                // name behind them are skipped by the null check.
                standardDeviceNameList.remove(stdDeviceName);
            }
        }

        return standardDeviceNameList;
    }

    @Override
    public Device saveOrUpdateDevice(String deviceId, RepeatingPattern repeatingPattern) {
        // deviceId must be a decimal string, or Long.parseLong throws NumberFormatException.
        Device device = getDevice(Long.parseLong(deviceId));

        // An id of 0 marks an unsaved pattern, which is added as a new include rule; any other id
        // is treated as an edit of a rule already in the device's timeframe.
        if (repeatingPattern.getId() == 0) {
            //Then it is a NEW rule
            if (device.getDeviceTimeframe() == null) {
                //This is the first rule for this device
                DeviceTimeframe deviceTimeframe = new DeviceTimeframeImpl();
                // The timeframe name joins decoded text with the device's target name and device
                // name. The timeframe is created only when the device has none yet, so later rules
                // share it.
                deviceTimeframe.setName(STRINGS[0] + device.getTargetName() + STRINGS[1] + device.getName());
                deviceTimeframe.setDevice(device);
                device.setDeviceTimeframe(deviceTimeframe);
            }
            device.getDeviceTimeframe().addIncludeRule(repeatingPattern);
            // After the add, the whole timeframe is switched to the owning organization's time
            // zone, so every rule in it, old and new, follows that zone.
            device.getDeviceTimeframe().changeTimeZone(device.getOwnerOrgTimeZone());
        } else {
            //Scan through existing timeframe, looking for changes to existing BR
            for (DateRule dateRule : device.getDeviceTimeframe().getIncludedRules()) {
                // Rules are matched by id. If no included rule has this id, nothing is copied, but
                // the device is still saved below. This branch also expects the device to already
                // have a timeframe.
                if (dateRule.getId() == repeatingPattern.getId()) {
                    //Found a match
                    RepeatingPattern repPattern = (RepeatingPattern) dateRule;
                    // Copies the editable fields onto the stored rule rather than replacing it, so
                    // the stored object keeps its identity and id; the matched rule must be a
                    // RepeatingPattern for the cast to succeed.
                    repPattern.setDescription(repeatingPattern.getDescription());
                    repPattern.setDayList(repeatingPattern.getDayList());
                    repPattern.setTimeZoneId(repeatingPattern.getTimeZoneId());
                    repPattern.setInitialStartDate(repeatingPattern.getInitialStartDate());
                    repPattern.setInitialEndDate(repeatingPattern.getInitialEndDate());
                    repPattern.setExcludeHolidays(repeatingPattern.isExcludeHolidays());
                    repPattern.setVisible(repeatingPattern.isVisible());
                }
            }
        }

        // New and edited rules are both persisted by saving the device, so the timeframe and its
        // rules are written together with it.
        getDeviceDAO().saveOrUpdateDevice(device);

        return device;
    }

    @Override
    public void saveStandardDeviceName(StandardDeviceName standardDeviceName) {
        getDeviceDAO().saveStandardDeviceName(standardDeviceName);
    }

    public OrgDeviceName saveOrUpdateOrgDeviceName(OrgDeviceName orgDeviceName) {
        OrgDeviceName savedName = null;
        if (orgDeviceName != null) {
            // A null argument returns null without touching the DAO. Otherwise the merged instance
            // the DAO returns is the one saved and handed back, so callers should use the return
            // value and not their original object.
            savedName = getDeviceDAO().mergeOrgDeviceName(orgDeviceName);
            getDeviceDAO().saveOrUpdateOrgDeviceName(savedName);
        }

        return savedName;
    }

    public Collection<OrgDeviceName> saveOrUpdateOrgDeviceNames(Collection<OrgDeviceName> orgDeviceNames) {
        Collection<OrgDeviceName> deviceNames = new ArrayList<OrgDeviceName>(orgDeviceNames.size());

        for (OrgDeviceName orgDeviceName : orgDeviceNames) {
            // Each name is merged here and merged again inside saveOrUpdateOrgDeviceName. The
            // returned collection keeps the input order and holds the saved instances.
            OrgDeviceName savedName = getDeviceDAO().mergeOrgDeviceName(orgDeviceName);
            saveOrUpdateOrgDeviceName(savedName);

            deviceNames.add(savedName);
        }

        return deviceNames;
    }

    @Override
    public Device saveOrUpdateDevice(Device device) {
        //---- Per-Device Business Rule ----//
        //- New device must be 24/7
        if (device.isNew()) {
            // Only new devices get a timeframe here: a default 24/7 timeframe in the owning
            // organization's zone, which replaces any timeframe the object already carried.
            // Existing devices keep theirs.
            DeviceTimeframe deviceTimeframe = DeviceTimeframeImpl.getDefaultTwentyFourSevenTimeframe(device
                    .getOwnerOrgTimeZone(), device);
            deviceTimeframe.setDevice(device);
            device.setDeviceTimeframe(deviceTimeframe);

            // A negative sequence means none has been assigned yet, so the device takes the next
            // one; a sequence of 0 or more is kept.
            if (device.getSequence() < 0) {
                device.setNextSequence();
            }
        }
        // The device is persisted before its description is computed. The description is then set
        // only on the returned object and is not part of this save.
        getDeviceDAO().saveOrUpdateDevice(device);

        String description = createDescription(device);
        // createDescription returns null only when the source it picks is null, for example null
        // details; in that case the existing description is kept.
        if (description != null) {
            device.setDescription(description);
        }

        return device;
    }

    public String createDescription(Device device) {
        // This should create the 'description' attribute for the device
        String deviceDescription = STRINGS[4];

        // Every type listed here except BROWSER takes the device details as its description.
        // BROWSER gets fixed decoded text, and any other type keeps the default from STRINGS[4]. A
        // null type makes the switch throw NullPointerException.
        switch (device.getType()) {
            case EMAIL:
            case VOICE:
            case TEXT_PHONE:
            case TEXT_PAGER:
                deviceDescription = device.getDetails();
                break;
            case NUMERIC_PAGER:
                deviceDescription = device.getDetails();
                break;
            case VIRTUAL:
                deviceDescription = device.getDetails();
                break;
            case IM:
                deviceDescription = device.getDetails();
                break;
            case BROWSER:
            	deviceDescription = STRINGS[3];
            	break;
            case GENERIC:
                deviceDescription = device.getDetails();
                break;
            case BES:
                deviceDescription = device.getDetails();
                break;
            default:
                break;
        }

        return deviceDescription;
    }

    @Override
    public Device getDevice(long deviceId) {
        return getDeviceDAO().getDevice(deviceId);
    }

    @Override
    public Device getDeviceInOrg(long id, long ownerOrgId) {
        // Narrows the lookup to devices whose owning organization matches ownerOrgId; the DAO
        // applies that check.
        return getDeviceDAO().getDeviceInOrg(id, ownerOrgId);
    }

    /**
     * returns null if device is not found
     */
    @Override
    public Device getDeviceByOrgExternalKey(long organizationId, DeviceType deviceType, String externalKey) {
        // A device found here is passed through saveOrUpdateDevice, so this lookup also writes the
        // device and recomputes its description.
        Device aDevice = getDeviceDAO().getDevice(organizationId, deviceType, externalKey);
        if (aDevice != null) {
            aDevice = saveOrUpdateDevice(aDevice);
        }

        return aDevice;
    }

    /**
     * returns null if device is not found
     */
    @Override
    public Device getDeviceByDeviceTypeNameOwner(long organizationId, DeviceType deviceType, String name,
            Person owner) {
        // As with the external-key lookup, a found device is saved again before it is returned.
        Device aDevice = getDeviceDAO().getDevice(organizationId, deviceType, name, owner);
        if (aDevice != null) {
            aDevice = saveOrUpdateDevice(aDevice);
        }

        return aDevice;
    }

    public boolean deviceNameExistsForOrg(String name, Organization organization) {
        return getDeviceDAO().deviceNameExistsForOrg(name, organization);
    }

    @Override
    public Collection<Device> getDevices(List<String> deviceIDs) {
        // A null list is rejected with an exception, while an empty list yields an empty
        // collection.
        if (deviceIDs == null) {
            throw new TelviRoInvalidArgumentException(STRINGS[2]);
        }

        // Get the devices that match the IDs by querying the database
        Collection<Device> devices = getDeviceDAO().getDevices(deviceIDs);

        // Put all the devices in a HashMap for faster lookup
        Map<Long, Device> deviceMap = new HashMap<Long, Device>();
        // Indexing the devices by id lets the result be rebuilt in the caller's order, so the
        // order the DAO returns is not relied on.
        for (Device device : devices) {
            deviceMap.put(device.getId(), device);
        }

        // Clean up the device list
        devices.clear();

        // Now add the devices back into the device list in the same order as the ID's list
        for (String deviceId : deviceIDs) {
            // The DAO's own collection is cleared and refilled, so its type decides the final
            // iteration order. Each id is parsed with Long.valueOf, and an id with no stored
            // device adds null: ids ["7","99"] with only device 7 stored give [device 7, null].
            devices.add(deviceMap.get(Long.valueOf(deviceId)));
        }

        return devices;
    }

    @Override
    public Device createDevice(Person owner) {
        // Builds an unsaved device with only the owner set; nothing is stored until
        // saveOrUpdateDevice is called.
        Device device = new DeviceImpl();
        device.setOwner(owner);

        return device;
    }

    @Override
    public SortedSet<Device> getDevicesByTestStatus(Person owner, DeviceTestStatus testStatus) {
        return getDeviceDAO().getDevicesByTestStatus(owner, testStatus);
    }

    @Override
    public void testDevices(Person owner, List<String> deviceIDs, Map<String, String> replacements) {
        // A null owner or list is ignored silently. Ids are tested one after another, so an id
        // that fails to parse throws and stops the ids after it.
        if ((deviceIDs == null) || (owner == null)) {
            return;
        }
        for (String deviceID : deviceIDs) {
            testDevice(owner, deviceID, replacements);
        }
    }

    @Override
    public void testDevice(Person owner, String deviceID, Map<String, String> replacements) {
        // Check parameters
        if ((deviceID == null) || (owner == null)) {
            return;
        }

        // Get the device object and set its properties
        Device device = getDevice(Long.parseLong(deviceID));

        // Generate a random 4 digit number
        int code = new SecureRandom().nextInt(FOUR_DIGIT_MAX_ADD) + FOUR_DIGIT_MIN;

        // Create the voice and text message from the user's initial message
        StringBuilder voiceMsg = new StringBuilder();
        StringBuilder textMsg = new StringBuilder();
        // Locale.US fixes number formatting, so the code is rendered with plain ASCII digits
        // whatever the server default locale is.
        Formatter voiceFormatter = new Formatter(voiceMsg, Locale.US);
        Formatter textFormatter = new Formatter(textMsg, Locale.US);
        // The voice and text templates come from the replacements map under decoded keys. Each
        // template gets the device name as its first argument and the code as its second. A
        // missing key leaves null as the format string, and Formatter throws on that.
        voiceFormatter.format(replacements.get(STRINGS[6]), device.getName(), code);
        textFormatter.format(replacements.get(STRINGS[7]), device.getName(), code);

        // The message is injected before the status changes, so the device is marked PENDING with
        // the code that was actually sent. A value under a third decoded key is passed along with
        // both messages and the code.
        getNotificationService().injectValidationMessage(owner, device, replacements.get(STRINGS[5]),
                voiceMsg.toString(), textMsg.toString(), code);

        // Set the device test status to pending and store the device
        device.setTestStatus(DeviceTestStatus.PENDING);
        // Storing the code lets validateDevices compare the user's reply later; saveOrUpdateDevice
        // persists both the status and the code.
        device.setValidationCode(code);
        saveOrUpdateDevice(device);
    }

    @Override
    public void resetDevices(List<String> deviceIDs) {
        if (deviceIDs == null) {
            return;
        }
        for (String deviceID : deviceIDs) {
            // Reset the specified device to untested
            Device device = getDevice(Long.parseLong(deviceID));
            device.setTestStatus(DeviceTestStatus.UNTESTED);
            device.setValidationCode(null);
            saveOrUpdateDevice(device);
        }
    }

    @Override
    public Collection<Long> validateDevices(Map<Long, String> devices) {
        // Create a list for all the bad devices
        Collection<Long> badDevices = new ArrayList<Long>();

        // Check parameters
        if (devices == null) {
            // A null map returns an empty collection rather than null.
            return badDevices;
        }

        // Validate the approved devices
        for (Map.Entry<Long, String> entry : devices.entrySet()) {
            // Any of these puts the id in the result: a missing device, a blank code, a
            // non-numeric code, a status other than PENDING, or a code that does not match.
            Device device = getDevice(entry.getKey());
            String code = entry.getValue();
            boolean badDevice = true;
            if (!StringUtility.isEmptyString(code) && (device != null)) {
                int intCode;
                try {
                    intCode = Integer.parseInt(code);
                } catch (NumberFormatException e) {
                    // A non-numeric code records the id and skips to the next entry, so the same
                    // id is not added a second time by the check at the end of the loop.
                    badDevices.add(entry.getKey());
                    continue;
                }
                // Status is checked first, and the stored code is compared only when the device is
                // PENDING. For example, with 4821 stored, both "4821" and "04821" parse to 4821
                // and pass.
                if (device.getTestStatus().equals(DeviceTestStatus.PENDING)
                        && (intCode == device.getValidationCode())) {
                    // On success the code is cleared so it cannot be used again, and the device is
                    // saved.
                    device.setTestStatus(DeviceTestStatus.TESTED);
                    device.setValidationCode(null);
                    saveOrUpdateDevice(device);
                    badDevice = false;
                }
            }

            // If this was a bad device, add its ID to the bad device collection
            if (badDevice) {
                badDevices.add(entry.getKey());
            }
        }

        return badDevices;
    }

    @Override
    public Device createEmailDevice(Person owner, OrgDeviceName orgDeviceName) {
        Device aDevice = new EmailDevice();
        OrgUserServiceProvider orgUserProvider = new OrgUserServiceProvider();
        // The provider is a new object with id 1 in the owner's organization, not one loaded from
        // the DAO; createDevice sets the provider the same way.
        orgUserProvider.setId(1L);
        orgUserProvider.setOrganization(owner.getOrganization());
        aDevice.setProvider(orgUserProvider);
        aDevice.setOwner(owner);
        aDevice.setOrganization(owner.getOrganization());

        // The type is resolved through the DAO by a decoded name, whereas createDevice sets the
        // given enum value directly.
        aDevice.setType(getDeviceDAO().getDeviceType(STRINGS[8]));

        aDevice.setCategory(RecipientCategory.DEVICE);
        aDevice.setDeviceName(orgDeviceName);

        // The owner must be non-null; the organization and target name are both copied from it.
        aDevice.setTargetName(owner.getTargetName());

        return aDevice;
    }

    @Override
    public Device createDevice(Person owner, DeviceType deviceType) {
        Device aDevice;

        // Null and unlisted types both throw. BROWSER, for example, has no branch here and is
        // rejected, which matches getAvailableDeviceTypes never offering it.
        if (deviceType == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DETYPE, new Object[0]));
        } else if (deviceType.equals(DeviceType.EMAIL)) {
            aDevice = new EmailDevice();
        } else if (deviceType.equals(DeviceType.VOICE)) {
            aDevice = new VoiceDevice();
        } else if (deviceType.equals(DeviceType.TEXT_PHONE)) {
            aDevice = new TextPhoneDevice();
        } else if (deviceType.equals(DeviceType.TEXT_PAGER)) {
            aDevice = new TextPagerDevice();
        } else if (deviceType.equals(DeviceType.NUMERIC_PAGER)) {
            aDevice = new NumericPagerDevice();
        } else if (deviceType.equals(DeviceType.VIRTUAL)) {
            aDevice = new VirtualDevice();
        } else if (deviceType.equals(DeviceType.IM)) {
            aDevice = new InstantMsgDevice();
        } else if (deviceType.equals(DeviceType.GENERIC)) {
            aDevice = new GenDevice();
        } else if (deviceType.equals(DeviceType.BES)) {
            aDevice = new BESDevice();
        } else {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.UNKNOWN_DETYPE,
                    new Object[] {deviceType}));
        }

        // Shared setup for every concrete class: the provider, organization and target name come
        // from the owner, and the device is returned unsaved.
        OrgUserServiceProvider orgUserProvider = new OrgUserServiceProvider();
        orgUserProvider.setId(1L);
        orgUserProvider.setOrganization(owner.getOrganization());
        aDevice.setProvider(orgUserProvider);
        aDevice.setOwner(owner);
        aDevice.setOrganization(owner.getOrganization());
        aDevice.setType(deviceType);

        aDevice.setCategory(RecipientCategory.DEVICE);
        aDevice.setTargetName(owner.getTargetName());
        return aDevice;
    }

    @Override
    public void deleteDevice(Device device) {
        // Both delete variants end in removeDevice.
        removeDevice(device);
    }

    @Override
    public void deleteDevice(long deviceId) {
        removeDevice(getDeviceDAO().getDevice(deviceId));
    }

    private void removeDevice(Device device) {
    	
    	//Orphan the enhanced messages
    	getEnhancedMessageDAO().orphanRecipientEnhancedMessages(device);
    	
    	//Remove all notifications then remove the device
    	getNotificationService().delinkDeviceNotifications(device);
    	
        // The steps run in a fixed order: enhanced messages are orphaned and notifications
        // unlinked first, then the device is detached from its owner and teams, and the DAO delete
        // runs last.
        Person devicePerson = device.getOwner();
        if (devicePerson != null) {
            devicePerson.removeOwnedDevice(device);
        }
        
        // A copy of the memberships is walked, so the loop does not depend on whether removeMember
        // changes the device's own membership collection.
        for(Team team : new ArrayList<Team>(device.getGroupMemberships())) {
        	team.removeMember(device);
        }

        getDeviceDAO().deleteDevice(device);
    }

    @Override
    public void deleteDevices(Collection<String> deviceIDs) {
        // A null collection is ignored. Ids are deleted in order, so an id that fails to parse
        // throws after the earlier deletes have already run.
        if (deviceIDs == null) {
            return;
        }

        for (String deviceID : deviceIDs) {
            deleteDevice(Long.parseLong(deviceID));
        }
    }

    @Override
    public void deleteDeviceTimeframeRules(String deviceID,
            Collection<String> btBRIds) {
        Device device = getDevice(Long.parseLong(deviceID));
        if (device != null) {
            // A device must always keep at least one rule in its timeframe
            int ruleCount = device.getDeviceTimeframe().getRules().getInclusiveRules().size();
            for (String id : btBRIds) {
                // The counter keeps at least one inclusive rule. With 3 rules and 5 ids, only the
                // first 2 ids are removed. The counter drops after every removal attempt, even
                // when an id matches no rule.
                if (ruleCount > 1) {
                    device.removeInclusiveRule(Long.parseLong(id));
                    ruleCount--;
                }
            }
        }
    }

    @Override
    public SortedSet<Device> filterDevices(Person filteringPerson, SearchCriteriaLogic searchCriteriaLogic,
            Collection<SearchCriterion> devSearchCriteria, Collection<SearchCriterion> perSearchCriteria,
            Collection<SearchCriterion> perSubSearchCriteria) {
        // filteringPerson must be non-null, because its organization scopes both the device and
        // the person searches.
        Organization organization = filteringPerson.getOrganization();

        SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
        searchCriteria.setSearchCriteriaLogic(searchCriteriaLogic);
        searchCriteria.setSearchCriterion(devSearchCriteria);

        //If we have pCrit we need to pull out those owner devices separately
        //then filter the big search by those known devices

        List<Person> matchedPersons = null;
        // Person criteria are optional: when there are none, matchedPersons stays null and
        // filterDevicesForPersons leaves the device set unfiltered by owner.
        if (perSearchCriteria.size() > 0) {
            matchedPersons = getPersonService().filterPersonsInOrg(filteringPerson, organization, searchCriteriaLogic,
                    perSearchCriteria, perSubSearchCriteria);
        }

        // The DAO result is pruned in place twice: first down to devices owned by the matched
        // persons, then down to owners the caller may view.
        SortedSet<Device> allMyDevices = getDeviceDAO().filterDevices(organization, searchCriteria);
        filterDevicesForPersons(matchedPersons, allMyDevices);

        //Make sure the filteringPerson has the right permissions to view the devices
        //of the other persons.
        filterDevicesForView(filteringPerson, allMyDevices);

        return allMyDevices;

    }

    @Override
    public SortedSet<Device> filterDevices(Person filteringPerson, SearchCriteriaLogic orLogic,
            SearchCriteria leftSearchCriteria, SearchCriteria rightSearchCriteria,
            SearchCriteria rightSubSearchCriteria, boolean activeOnly) {
        Organization organization = filteringPerson.getOrganization();

        //If we have pCrit we need to pull out those owner devices separately
        //then filter the big search by those known devices

        List<Person> matchedPersons = getPersonService().filterPersonsInOrg(filteringPerson, organization,
                rightSearchCriteria, rightSubSearchCriteria, activeOnly);

        // Unlike the overload above, the person query always runs here; if it returns a list, even
        // an empty one, only devices owned by listed persons survive.
        SortedSet<Device> matchedDevices = getDeviceDAO().filterDevices(organization, leftSearchCriteria);
        filterDevicesForPersons(matchedPersons, matchedDevices);

        //Make sure the filteringPerson has the right permissions to view the devices of the other persons.
        //additionally, only show active devices
        if (activeOnly) {
            // activeOnly selects the pruning that also drops inactive devices.
            filterActiveDevicesForView(filteringPerson, matchedDevices);
        } else {
            filterDevicesForView(filteringPerson, matchedDevices);
        }

        return matchedDevices;
    }

    @Override
    public DevicesPage getPageOfDevices(Person filteringPerson, Organization organization, 
    		SearchCriteria leftSearchCriteria, SearchCriteria rightSearchCriteria, 
    		SearchCriteria rightSubSearchCriteria, Collection<String> visibilites, 
    		String memberOfTeamID, String memberOfGroupName, boolean isCompanyAdmin,
    		DefaultAdministrativeGroupImpl selectedAdminGroup, int pageNo, int pageSize, 
    		Comparator<Group> groupComparator, String filterName) {

    	Group memberOfTeamGroup = null;
		// A named group that does not exist, or that has no team members, cannot match anyone.
		// With ALL logic every criterion must hold, so the page is known to be empty and null is
		// returned without querying. With other logic the search goes on without the membership
		// criteria.
		if (!StringUtility.isEmptyString(memberOfGroupName)) {
			memberOfTeamGroup = getGroupDAO().getCoverageByTargetName(organization, memberOfGroupName);
			if (memberOfTeamGroup == null || !memberOfTeamGroup.hasTeamMembers()) {
				if (leftSearchCriteria.getSearchCriteriaLogic() == SearchCriteriaLogic.ALL) {
					return null;
				}
			}
		}
		
		// This is null when no group was named or the group has no members, and the DAO then gets
		// no membership filter.
		SearchCriteria memberOfSearchCriteria = getMemberOfCriteria(memberOfTeamGroup);

        return getDeviceDAO().getPageOfDevices(filteringPerson, organization, leftSearchCriteria, 
        		rightSearchCriteria, rightSubSearchCriteria, memberOfSearchCriteria, visibilites, 
        		memberOfTeamID, isCompanyAdmin, selectedAdminGroup, pageNo, pageSize, 
        		groupComparator, filterName);
    }

    private SearchCriteria getMemberOfCriteria(Group memberOfTeamGroup) {
		SearchCriteria memberOfSearchCriteria = null;

		// Adds one IN criterion per team the group owns, on the person group-member field, and
		// joins them with ANY, so matching any single team's criterion is enough.
		if (memberOfTeamGroup != null && memberOfTeamGroup.hasTeamMembers())  {
			memberOfSearchCriteria = new HibernateSearchCriteriaImpl();
			memberOfSearchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
			
			Iterator<Team> ownedTeamIter = memberOfTeamGroup.getOwnedTeams().iterator();
        	while (ownedTeamIter.hasNext()) {
        		Team ownedTeam = ownedTeamIter.next();
    			SearchCriterion searchCrit = new BasicSearchCriterionImpl();
    			searchCrit.setSearchFieldName(PersonSearchFieldName.GROUP_MEMBER.getAccessorName());
    			searchCrit.setOperator(SearchType.IN);
    			searchCrit.setValue(ownedTeam);
    			memberOfSearchCriteria.addSearchCriterion(searchCrit);
        	}
		}
		
		return memberOfSearchCriteria;
	}

    @Override
    public SortedSet<Device> filterDevicesByCharacter(Person filteringPerson, String beginChar) {
        SortedSet<Device> devices = null;
        List<Person> persons = null;

        Organization organization = filteringPerson.getOrganization();

        // Persons are narrowed by their starting character, and devices are then kept only when
        // their owner is among those persons.
        persons = getPersonService().filterPersonsByCharacter(filteringPerson, organization, beginChar);

        // Null criteria ask the DAO for the organization's devices with no search terms; all
        // narrowing happens in memory afterwards.
        devices = getDeviceDAO().filterDevices(organization, null);
        filterDevicesForPersons(persons, devices);
        filterDevicesForView(filteringPerson, devices);

        return devices;
    }

    @Override
    public SortedSet<Device> filterDevices(Person filteringPerson, String typeOp, String type, String value,
            boolean activeOnly) {
        SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
        searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
        Collection<SearchCriterion> searchCriterionCollection = new HashSet<SearchCriterion>();

        // A blank value adds no criterion and leaves the criterion set empty. type and typeOp are
        // looked up by name with valueOf, so they must name existing constants.
        if (!StringUtility.isEmptyString(value)) {
            SearchCriterion searchCriterion = new BasicSearchCriterionImpl();
            // This overload uses the field's accessor name, while the organization-based overload
            // below uses getName.
            searchCriterion.setSearchFieldName(DeviceSearchFieldName.valueOf(type).getAccessorName());
            searchCriterion.setOperator(SearchType.valueOf(typeOp));
            searchCriterion.setValue(value);
            searchCriterionCollection.add(searchCriterion);
        }

        searchCriteria.setSearchCriterion(searchCriterionCollection);

        SortedSet<Device> devices = getDeviceDAO().filterDevices(filteringPerson.getOrganization(), searchCriteria);

        if (activeOnly) {
            filterActiveDevicesForView(filteringPerson, devices);
        } else {
            filterDevicesForView(filteringPerson, devices);
        }

        return devices;
    }

    private void filterDevicesForView(Person filteringPerson, Collection<Device> devices) {
        // A null viewer removes every device.
        if (filteringPerson == null) {
            devices.clear();
        } else {
            if (devices == null) {
                return;
            }

            for (Iterator<Device> devI = devices.iterator(); devI.hasNext();) {
                Device device = devI.next();
                // Owners who are super admins but not company admins are always hidden, even from
                // company admins. Other owners stay visible only if the viewer is a company admin
                // or holds use, view or edit admin-group permission over that owner.
                Person devOwner = device.getOwner();
                if (devOwner.isSuperAdmin() && !devOwner.isCompanyAdmin()) {
                    devI.remove();
                } else {
                    if (filteringPerson.isCompanyAdmin()
                            || filteringPerson.hasUseAdminGroupPermission(devOwner)
                            || filteringPerson.hasViewAdminGroupPermission(devOwner)
                            || filteringPerson.hasEditAdminGroupPermission(devOwner)) {
                        // This person has permission to view the device owner
                    } else {
                        devI.remove();
                    }
                }
            }
        }
    }

    private void filterActiveDevicesForView(Person filteringPerson, Collection<Device> devices) {
        if (filteringPerson == null) {
            devices.clear();
        } else {
            if (devices == null) {
                return;
            }

            for (Iterator<Device> devI = devices.iterator(); devI.hasNext();) {
                Device device = devI.next();
                Person devOwner = device.getOwner();
                // Inactive devices are dropped before any owner check, so activeOnly hides them
                // from every viewer; the remaining devices go through the same rules as in
                // filterDevicesForView.
                if (!device.isActive()) {
                    devI.remove();
                } else if (devOwner.isSuperAdmin() && !devOwner.isCompanyAdmin()) {
                    devI.remove();
                } else {
                    if (filteringPerson.isCompanyAdmin()
                            || filteringPerson.hasUseAdminGroupPermission(devOwner)
                            || filteringPerson.hasViewAdminGroupPermission(devOwner)
                            || filteringPerson.hasEditAdminGroupPermission(devOwner)) {
                        // This person has permission to view the device owner
                    } else {
                        devI.remove();
                    }
                }
            }
        }
    }

    private void filterDevicesForPersons(List<Person> persons, Collection<Device> devices) {
        // A null person list means no owner filter was asked for and leaves the devices as they
        // are, while an empty list removes every device. Matching uses the list's contains, so
        // Person equality decides.
        if ((devices == null) || (persons == null)) {
            return;
        }

        for (Iterator<Device> devI = devices.iterator(); devI.hasNext();) {
            Device device = devI.next();

            //filter out the devices that do not belong to persons.
            if (!persons.contains(device.getOwner())) {
                devI.remove();
            }
        }

    }

    @Override
    public SortedSet<Device> filterDevices(Organization organization, String searchCriteriaLogic, String type,
            String value, String typeOp, String deviceType) {
        Collection<SearchCriterion> searchCriterions = new HashSet<SearchCriterion>();
        SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
        // The logic name must match a SearchCriteriaLogic constant. The type criterion is added
        // only for a non-blank deviceType and compares, with EQUALS, against the DAO's type
        // rendered with toString.
        searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.valueOf(searchCriteriaLogic));

        if (!StringUtility.isEmptyString(deviceType)) {
            SearchCriterion sc = new BasicSearchCriterionImpl();
            sc.setSearchFieldName(DeviceSearchListFieldName.TYPE.getName());
            sc.setValue(getDeviceDAO().getDeviceType(deviceType).toString());
            sc.setOperator(SearchType.EQUALS);
            searchCriterions.add(sc);
        }
        if (!StringUtility.isEmptyString(value)) {
            SearchCriterion sc = new BasicSearchCriterionImpl();
            // The field is named here with getName, not the accessor name the Person-based
            // overload uses; both criteria go into one set and are combined by the given logic.
            sc.setSearchFieldName(DeviceSearchFieldName.valueOf(type).getName());
            sc.setOperator(SearchType.valueOf(typeOp));
            sc.setValue(value);
            searchCriterions.add(sc);
        }
        searchCriteria.setSearchCriterion(searchCriterions);
        return getDeviceDAO().filterDevices(organization, searchCriteria);
    }

    @Override
    public Collection<Long> getAllDeviceIDsInOrgByType(long organizationId, DeviceType deviceType) {
        return getDeviceDAO().getAllDeviceIDsInOrgByType(organizationId, deviceType);
    }

    private DeviceDAO getDeviceDAO() {
        return deviceDAO;
    }

    private LocaleDAO localeDAO;
    /**
     * One validator instance is created with the service and reused for every phone check.
     */
    private final PhoneNumberValidator phoneNumberValidator = new PhoneNumberValidator();

    public LocaleDAO getLocaleDAO() {
        return localeDAO;
    }

    public void setLocaleDAO(LocaleDAO localeDAO) {
        this.localeDAO = localeDAO;
    }

    @Override
    public boolean isTextPhoneUsingCountryCode() {
        // The setting is read from the DAO on each call and not cached here.
        return getDeviceDAO().isTextPhoneUsingCountryCode();
    }

    @Override
    public boolean validateTextPhoneNumber(final String textPhoneNumber) {
        // The DAO setting decides which phone number format is valid, and
        // validateTextPhoneCountryCode follows the same setting, so a number and its country code
        // are checked against the same mode.
        if (isTextPhoneUsingCountryCode()) {
            return phoneNumberValidator.validateTextPhoneNumberWithCountryCode(textPhoneNumber);
        } else {
            return phoneNumberValidator.validateTextPhoneNumberWithoutCountryCode(textPhoneNumber);
        }
    }

    @Override
    public boolean validateTextPhoneCountryCode(final String countryCode) {
        if (isTextPhoneUsingCountryCode()) {
            // When country codes are in use, the code must be non-blank, exactly two characters
            // long and known to the locale DAO. When they are not, only a blank code is valid, so
            // any code supplied fails.
            return !StringUtility.isEmptyString(countryCode) && countryCode.length() == 2 &&
                    (getLocaleDAO().getCountryByCode(countryCode) != null);
        } else {
            return StringUtility.isEmptyString(countryCode);
        }
    }

    public void setDeviceDAO(DeviceDAO deviceDAO) {
        this.deviceDAO = deviceDAO;
    }

    @Override
    public DeviceType getDeviceType(String type) {
        return getDeviceDAO().getDeviceType(type);
    }

    @Override
    public DeviceType getDeviceTypeById(String internalType) {
        return getDeviceDAO().getDeviceTypeById(internalType);
    }

    @Override
    public Collection<DeviceType> getDeviceTypesById(Collection<String> internalTypes) {
        if (internalTypes == null) {
            // Null input gives an empty set. The TreeSet sorts the types and collapses ids that
            // resolve to the same type.
            return new TreeSet<DeviceType>();
        }
        Collection<DeviceType> retList = new TreeSet<DeviceType>();
        for (String internalType : internalTypes) {
            retList.add(getDeviceTypeById(internalType));
        }
        return retList;
    }

    @Override
    public SortedSet<DeviceType> getDeviceTypeList() {
        SortedSet<DeviceType> deviceTypes = new TreeSet<DeviceType>();
        // Starts from the viewable types and drops VOICE when the license is the express version.
        // A new set is built on every call, so callers may change it.
        deviceTypes.addAll(Arrays.asList(DeviceType.VIEWABLE_DEVICE_TYPES));
        
        if (getLicenseService().getLicensedVersionComponent().isVersionExpress()) {
        	deviceTypes.remove(DeviceType.VOICE);
        }
        
        return deviceTypes;
    }
    
    @Override
    public SortedSet<DeviceType> getDeviceTypeList(Organization organization) {
		List<DeviceType> tempListed = new ArrayList<DeviceType>();
		// A null organization gives an empty set; otherwise the organization's valid types are
		// copied into a new sorted set.
		if (organization != null) {
			tempListed.addAll(organization.getValidDeviceTypes());
		}
		
		return new TreeSet<DeviceType>(tempListed);
	}
    
    @Override
    public SortedSet<DeviceType> getAvailableDeviceTypes(Collection<DeviceType> existingDeviceTypes) {
		// Builds on the license-aware list, then removes the types already in use and BROWSER.
		// Because getDeviceTypeList returns a new set, these removals affect only this result.
		SortedSet<DeviceType> deviceTypes = getDeviceTypeList();
		
		//Remove the existing device types;
		deviceTypes.removeAll(existingDeviceTypes);
		//remove the devices types NOT user createable
		deviceTypes.remove( DeviceType.BROWSER );
		
		return deviceTypes;
	}

    @Override
    public boolean checkIfDeviceNameIsTaken(String deviceType, String deviceName, String externalKey,
            long devOwnerId, long orgId) {
        return getDeviceDAO().checkIfDeviceNameIsTaken(deviceType, deviceName, externalKey, devOwnerId, orgId);
    }

    public OrganizationDAO getOrganizationDAO() {
        return organizationDAO;
    }

    public void setOrganizationDAO(OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
    }

    public PersonService getPersonService() {
        return personService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public EnhancedMessageDAO getEnhancedMessageDAO() {
		return enhancedMessageDAO;
	}

	public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
		this.enhancedMessageDAO = enhancedMessageDAO;
	}

	@Override
	public void validateDevice(long deviceId) {
        // The device is loaded and passed to ensureValidParameter, then marked TESTED directly,
        // with no status check or code comparison, unlike validateDevices.
        Device device = getDeviceDAO().getDevice(deviceId);
        ensureValidParameter(device);

        device.setTestStatus(DeviceTestStatus.TESTED);
        device.setValidationCode(null);
        saveOrUpdateDevice(device);
    }

    @Override
    public int getDeviceCount(Person logonPerson) {
        return getDeviceDAO().getDeviceCount(logonPerson);
    }

    public ServiceProviderDAO getServiceProviderDAO() {
        return serviceProviderDAO;
    }

    public void setServiceProviderDAO(ServiceProviderDAO serviceProviderDAO) {
        this.serviceProviderDAO = serviceProviderDAO;
    }

	public GroupDAO getGroupDAO() {
		return groupDAO;
	}

	public void setGroupDAO(GroupDAO groupDAO) {
		this.groupDAO = groupDAO;
	}

	@Override
	public TextPagerDevice castToTextPagerDevice(Device device) {
		return getDeviceDAO().castToTextPagerDevice(device);
	}
	
	@Override
	public VirtualDevice castToVirtualDevice(Device device) {
		return getDeviceDAO().castToVirtualDevice(device);
	}

	@Override
	public Device getDeviceFromDeviceTimeframeRule(Long ruleId) {
		return getDeviceDAO().getDeviceFromDeviceTimeframeRule(ruleId);
	}

	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@Override
	public boolean checkIfDeviceTypeInUse(DeviceType deviceType, Organization organization) {
		// organization must be non-null, because its id is read here.
		return getDeviceDAO().checkIfDeviceTypeInUse(deviceType, organization.getId());
	}

    // First decoding step: a single character gets an extra mask
    private static char[] toChars(String text) {
        // Characters are masked in place on the array from toCharArray; text of exactly one
        // character gets an extra mask before the rotating pass in decode.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    // Second decoding step: each character is masked with a rotating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Position modulo 5 picks the key, so positions 0, 5 and 10 share one key, positions
            // 1, 6 and 11 share the next, and so on.
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance for equal text, so each decoded entry is shared
        // with any other equal string.
        return new String(chars).intern();
    }
}
