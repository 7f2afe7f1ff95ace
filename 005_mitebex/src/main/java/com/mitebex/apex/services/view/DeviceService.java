package com.mitebex.apex.services.view;

import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.dao.DevicesPage;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.StandardDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Device Service is used for devices
 */
public interface DeviceService {

    // /////////////////////////////////////////////////////////////////////////////
    // GET DEVICES
    // /////////////////////////////////////////////////////////////////////////////
    public abstract Device getDevice(long id);

    /**
     * Scoped to one organization by orgId, unlike getDevice, which takes only the device id.
     */
    public abstract Device getDeviceInOrg(long orgId, long id);

    public abstract Device getDeviceByOrgExternalKey(long orgId, DeviceType deviceType, String externalKey);

    public abstract Device getDeviceByDeviceTypeNameOwner(long orgId, DeviceType deviceType, String name, Person owner);

    /**
     * Looks devices up by name with no organization argument.
     */
    public abstract Collection<Device> getDevices(List<String> names);

    public abstract TextPagerDevice castToTextPagerDevice(Device device);

    /**
     * The argument is a Device despite its parameter name. Both cast methods take a Device and
     * return the narrower type.
     */
    public abstract VirtualDevice castToVirtualDevice(Device virtualDeviceId);

    /**
     * ruleId is boxed, so null compiles here.
     */
    public abstract Device getDeviceFromDeviceTimeframeRule(Long ruleId);

    /**
     * Save or update a device linked with a RepeatingPattern.
     *
     * @param deviceName Name of the device.
     * @param repeatingPattern Repeating pattern.
     * @return Device saved.
     */
    public abstract Device saveOrUpdateDevice(String deviceName, RepeatingPattern repeatingPattern);

    // /////////////////////////////////////////////////////////////////////////////
    // ADD DEVICES
    // /////////////////////////////////////////////////////////////////////////////

    /**
     * Save or update a DEVICE.
     *
     * @return Device added.
     */
    public abstract Device saveOrUpdateDevice(Device device);

    /**
     * Returned as a SortedSet, so iteration order comes from the set's ordering of DeviceType, not
     * from the order of configuredDeviceTypes.
     */
    public abstract SortedSet<DeviceType> getAvailableDeviceTypes(Collection<DeviceType> configuredDeviceTypes);

    /**
     * Returns ids only, limited to one organization and one device type.
     */
    public abstract Collection<Long> getAllDeviceIDsInOrgByType(long orgId, DeviceType deviceType);

    // /////////////////////////////////////////////////////////////////////////////
    // DELETE DEVICES
    // /////////////////////////////////////////////////////////////////////////////
    /**
     * Delete the device with the given ID.
     *
     * @param deviceId Device's ID.
     */
    public abstract void deleteDevice(long deviceId);

    /**
     * Delete a device.
     *
     * @param device Device to delete.
     */
    public abstract void deleteDevice(Device device);

    /**
     * Delete devices with the given names.
     *
     * @param deviceNames Collection of Strings, names of devices.
     */
    public abstract void deleteDevices(Collection<String> deviceNames);

    /**
     * Delete the device timeframe rules with the given names from a device.
     *
     * @param deviceName Name of the device with the time frame rule.
     * @param timeFrameRuleNames Collection of time frame rule names.
     */
    public abstract void deleteDeviceTimeframeRules(String deviceName, Collection<String> timeFrameRuleNames);

    /**
     * Get device with given test status.
     *
     * @param person Logged in person.
     * @param testStatus Requested test status.
     */
    public abstract SortedSet<Device> getDevicesByTestStatus(Person person, DeviceTestStatus testStatus);

    /**
     * Resets all the devices given.
     * 
     * @param names Collection of Strings, names of devices to reset.
     */
    public abstract void resetDevices(List<String> names);

    /**
     * Tests all the devices given.
     * 
     * @param loggedInPerson the loggedInPerson.
     * @param deviceNames Collection of Strings, names of devices to test.
     * @param constants the constants to be used if specified.
     */
    public abstract void testDevices(Person loggedInPerson, List<String> deviceNames, Map<String, String> constants);

    /**
     * Tests the given device.
     * 
     * @param loggedInPerson the loggedInPerson.
     * @param deviceName the device that needs to be tested.
     * @param constants the constants to be used if specified.
     */
    public abstract void testDevice(Person loggedInPerson, String deviceName, Map<String, String> constants);

    /**
     * Validate a collection of devices.
     *
     * @param devicesIdName Map of device IDs to device names.
     * @return Collection of validated device IDs.
     */
    public abstract Collection<Long> validateDevices(Map<Long, String> devicesIdName);

    /**
     * Validate a devices.
     *
     * @param deviceId Device's ID.
     */
    public abstract void validateDevice(long deviceId);

    /**
     * filterDevices has five overloads. This one and the (Person, String, String, String, boolean)
     * form differ in their first type and arity, so a call with all-String criteria resolves here
     * only with an Organization first argument.
     */
    public abstract SortedSet<Device> filterDevices(Organization organization, String name, String type,
            String admins, String status, String owner);

    /**
     * Takes SearchCriterion collections; the six-argument overload below takes three
     * SearchCriteria plus canEmail. The argument types decide which one runs.
     */
    public abstract SortedSet<Device> filterDevices(Person person, SearchCriteriaLogic criteriaLogic,
            Collection<SearchCriterion> name, Collection<SearchCriterion> deviceNames,
            Collection<SearchCriterion> virtualDeviceNames);

    public abstract SortedSet<Device> filterDevices(Person person, String name, String type, String ownerName,
            boolean active);

    public abstract SortedSet<Device> filterDevicesByCharacter(Person loggedInPerson, String filter);

    public abstract SortedSet<Device> filterDevices(Person person, SearchCriteriaLogic criteriaLogic,
            SearchCriteria searchCriteria1, SearchCriteria searchCriteria2, SearchCriteria searchCriteria3,
            boolean canEmail);

    /**
     * Paging uses a start index and page size as plain ints. The three SearchCriteria are
     * positional, as in the filterDevices overload above.
     */
    public abstract DevicesPage getPageOfDevices(Person person, Organization organization, SearchCriteria searchCriteria1,
            SearchCriteria searchCriteria2, SearchCriteria searchCriteria3, Collection<String> coverage, String requestType,
            String requestSubtype, boolean requestOptions, DefaultAdministrativeGroupImpl administrativeGroupFilter,
            int pageStartIndex, int pageSize, Comparator<Group> collationComparator, String sortField);


    /**
     * getDeviceTypeByName and getDeviceType both take a name String. getDeviceTypeById also takes
     * a String, not a numeric id.
     */
    public abstract DeviceType getDeviceTypeByName(String deviceTypeName);

    public abstract DeviceType getDeviceType(String deviceTypeName);

    public abstract DeviceType getDeviceTypeById(String deviceTypeId);

    /**
     * Ids are passed as Strings, matching getDeviceTypeById.
     */
    public abstract Collection<DeviceType> getDeviceTypesById(Collection<String> deviceTypes);

    public abstract SortedSet<DeviceType> getDeviceTypeList();

    public abstract SortedSet<DeviceType> getDeviceTypeList(Organization org);

    /**
     * Returns a primitive int count, so there is no null result.
     */
    public abstract int getDeviceCount(Person person);

    /**
     * Takes both the old and new device name, and the organization both by name and by id.
     */
    public abstract boolean checkIfDeviceNameIsTaken(String oldName, String deviceName, String organizationName, long devicePersonId, long orgId);

    public abstract boolean checkIfDeviceTypeInUse(DeviceType deviceType, Organization org);

    public abstract boolean isConfiguredDeviceType(DeviceType deviceType, Organization organization);

    public abstract Collection<StandardDeviceName> getStandardDeviceNameList(DeviceType deviceType);

    /**
     * Returned as a SortedSet, so ordering comes from the set, not from configuredDeviceNames.
     */
    public abstract SortedSet<StandardDeviceName> getAvailableStandardDeviceNames(DeviceType deviceType,
            Collection<OrgDeviceName> configuredDeviceNames);

    public abstract void saveStandardDeviceName(StandardDeviceName incomingStandardDeviceName);

    /**
     * Interface methods without a modifier are still public and abstract, so these three belong to
     * the same public contract as the rest.
     */
    Device createDevice(Person loggedInPerson);

    /**
     * Overloaded with the one-argument form above; this one also takes a DeviceType, and its
     * person is named subject.
     */
    Device createDevice(Person subject, DeviceType deviceType);

    Device createEmailDevice(Person loggedInPerson, OrgDeviceName orgDeviceName);

    /**
     * @return true when text phone numbers are kept with a separate country code, that is when no
     *         text phone device lacks one
     */
    boolean isTextPhoneUsingCountryCode();

    /**
     * Checks the text phone number against the form of the current mode (with or without a
     * country code).
     */
    boolean validateTextPhoneNumber(String textPhoneNumber);

    /**
     * With country codes the code must be a known two-character code; without them it must be
     * empty.
     */
    boolean validateTextPhoneCountryCode(String countryCode);
}
