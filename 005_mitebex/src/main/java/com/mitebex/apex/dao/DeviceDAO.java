package com.mitebex.apex.dao;

import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.component.ServiceProvider;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.devices.DeviceName;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.StandardDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.Group;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

/**
 *
 * Holds persistence logic used for storing and retrieving configured {@link com.mitebex.apex.model.Device} instances.
 *
 * This interface has been designed around our entity Device rather than our data persistence mechanism Hibernate.
 *
 */
public interface DeviceDAO {

    /**
     * Get a sorted set of alphabetically sorted standard device names for the specified device type.
     *
     * @param deviceType Device type of the device name returned.
     * @return A sorted set of standard device names.
     */

    public SortedSet <StandardDeviceName> getStandardDeviceNameList(DeviceType deviceType);

    /**
     * Get a standard device name by it's id.
     *
     * @param id The id of the StandardDeviceName you are looking for.
     * @return A standard device name.
     */
    public StandardDeviceName getStandardDeviceNameById(long id);

    /**
     * Get a collection of all standard device names in the system.
     *
     * @return A collection of standard device names.
     */
    public Collection<StandardDeviceName> getAllStandardDeviceNames();

    /**
     * Get a collection of all the ids of devices in an organization that match a specific device type.
     *
     * @param orgId The ID of the organization to restrict devices to.
     * @param deviceType The device type that devices should match.
     * @return A collection of device IDs.
     */
    public Collection<Long> getAllDeviceIDsInOrgByType(long orgId, DeviceType deviceType);

    /**
     * Get all service providers that may be applied to it's organization for a device.
     *
     * @param typeName The name of the device type that is being requested. Must match device type.
     * @param orgId OrganizationID that we are viewing.
     * @return A collection of all service providers for the device type and organization.
     */
    public Collection<UserServiceProvider> getServiceProvidersForDeviceType(DeviceType typeName, Organization orgId);

    /**
     * Persist an instance of {@link ServiceProvider}.
     *
     * @param serviceProvider object to persist.
     * @return Merged instance.
     */
    public ServiceProvider mergeServiceProvider(ServiceProvider serviceProvider);

    /**
     * Get a list of all device names listed for this organization
     *
     * @param organization The org and child orgs of the device names being requested
     * @return A List of all device names defined for the organization and its child organizations.
     */
    public Collection<DeviceName> getOrgDeviceNameList(Organization organization);

    /**
     * Persist an instance of {@link OrgDeviceName}.
     *
     * @param orgName Name instance to persist.
     * @return Persisted instance.
     */
    public OrgDeviceName mergeOrgDeviceName(OrgDeviceName orgName);

    /**
     * Get a list of all device names listed for this organization
     *
     * @param typeName The device type name to search for.
     * @param orgId The organization to get device types for. Includes parent devices.
     * @return A list of all device names defined for the organization.
     */
    public Collection<DeviceName> getOrgDeviceNameList(DeviceType typeName, Organization orgId);

    /**
     * This overload takes two strings, where the other two-argument form takes a DeviceType and an
     * Organization. A call with two null literals matches both and does not compile without a
     * cast.
     */
    public Collection<DeviceName> getOrgDeviceNameList(String deviceId, String deviceName);

    /**
     * Add the list of device names defined at the organization level. Basically a copy of the standard device copied for the organization.
     *
     * @param stdName The standard name that we are saving the org name for.
     * @param orgId The organization that will now own this name.
     * @return The organization name represented in entity format.
     */
    public OrgDeviceName addDeviceNameForOrganization(StandardDeviceName stdName, Organization orgId);

    /**
     * Add the list of device names defined at the organization level. A list of new unique orgDeviceNames
     *
     * @param orgNames The device names to add.
     * @param orgId The organization that will now own this name.
     */
    void addDeviceNameForOrgnization(List<DeviceName> orgNames, Organization orgId);

    /**
     * Save a standard device name.
     *
     * @param stdName Standard device name to save.
     */
    public void saveStandardDeviceName(StandardDeviceName stdName);

    /**
     * Persist an instance of {@link OrgDeviceName}.
     *
     * @param orgName Name object to persist.
     */
    public void saveOrUpdateOrgDeviceName(OrgDeviceName orgName);

    /**
     * Check to see if the device name exists in the org or a child org.
     *
     * @param deviceName - The device name to check for.
     * @param organization - The organizationID to check for existence of the device name.
     * @return True if the device name exists within the organization.
     */
    public boolean deviceNameExistsForOrg(String deviceName, Organization organization);

    /**
     * Get an entity instance of {@link Device} by its id.
     *
     * @param id ID to use to select.
     * @return The selected instance.
     */
    public Device getDevice(long id);

    /**
     * Get an entity instance of {@link Device} by its id and its organization.
     *
     * @param orgId Organization that it should be in
     * @param id ID to use to select.
     * @return The selected instance.
     */
    public Device getDeviceInOrg(long id, long orgId);

    /**
     * Get a device by name for an organization.
     *
     * @param orgId The organization to search within.
     * @param type The type of the device to be looked for.
     * @param deviceName Name of the device to be looked for.
     *
     * @return A device object or NULL if not found.
     */
    public Device getDevice(long orgId, DeviceType type, String deviceName);

    /**
     * Get a device by name for an organization.
     *
     * @param orgId The organization to search within.
     * @param type The type of the device to be looked for.
     * @param deviceName Name of the device to be looked for.
     * @param person The person who owns the device.
     *
     * @return A device object or NULL if not found.
     */
    public Device getDevice(long orgId, DeviceType type, String deviceName, Person person);

    /**
     * This returns a Device, unlike saveOrUpdateDevice. The other merge methods here document
     * returning the merged or persisted instance, so callers should continue with the returned
     * object.
     */
    public Device mergeDevice(Device deviceToMerge);

    /**
     * Get the devices for a list of ids from the selection screen.
     *
     * @param selectedDevices The list of selections.
     * @return A collection of assigned devices to return to the UI or process.
     */
    public Collection<Device> getDevices(Collection<String> selectedDevices);

    /**
     * Persist a {@link Device}.
     *
     * @param device The device to persist.
     */
    public void saveOrUpdateDevice(Device device);

    /**
     * Delete a persisted {@link Device}.
     *
     * @param device The device to delete.
     */
    public void deleteDevice(Device device);

    /**
     * Get a device type by its name.
     *
     * @param deviceType Name of the device type to be returned.
     * @return The device type looked for.
     */
    public DeviceType getDeviceType(String deviceType);

    /**
     * Get a device type by its id.
     *
     * @param deviceTypeId Id of the device type to retrieve. Appears as a string because
     *        that is how it is used in request parameters.
     * @return The device type matching the specified id.
     */
    public DeviceType getDeviceTypeById(String deviceTypeId);

    /**
     * Get all the devices owned by a person and within their org.
     *
     * @param person The owning person to look for.
     * @param testStatus The devices test status to filter by.
     * @return List of all devices found for the person.
     */
    public SortedSet<Device> getDevicesByTestStatus(Person person, DeviceTestStatus testStatus);

    /**
     * This method will return multiple types of devices, based on the criteria and filter passed.
     *
     * @param organization The organization that the filter will search devices within.
     * @param criteria the filterable criteria to determine which devices.
     * @return A set of device entities that power the UI.
     */
    public SortedSet<Device> filterDevices(Organization organization, SearchCriteria criteria);

    /**
     * Check to see that name is valid for indicated organization. Note that this will not
     * check against a parent-child organization relationship, so it is up to the calling
     * code to invoke this in the aggregate method as necessary.
     *
     * @param deviceName Device name to check.
     * @param deviceTypeName Device type for device to check name for.
     * @param deviceAddress Device address for device to check name for.
     * @param orgId Organization that should be checked.
     * @param deviceId Device identifier. This is ignored if present.
     * @return True if name is taken, false if the name is available.
     */
    public boolean checkIfDeviceNameIsTaken(String deviceName, String deviceTypeName, String deviceAddress, long orgId, long deviceId);

    /**
     * Get the number of devices owned by this person.
     *
     * @param person The person to get count of devices for.
     * @return The count of devices for this person.
     */
    public int getDeviceCount(Person person);

    /**
     * Get a page of devices that are assigned to this organization.
     * <p/>
     * Only return devices that are owned by organizations in this organization's
     * hierarchy if the device is shared.
     *
     * @param person The person to get devices for. Null value will cause the org to be used.
     * @param organization The organization we are looking in for devices.
     * @param sqlSearchStatement optional SQL matches query.
     * @param sqlSearchStatementAnd optional SQL matches query using the AND operator on each word.
     * @param criteria optional search filter parameters.
     * @param admGrouplist Administrative Groups list to filter devices in.
     * @param colFilter optional column filters.
     * @param sortColumn column to sort by.. using column names directly in the query.
     * @param ascending whether sort is ascending or not.
     * @param adGroupRegistry administrative group used for filtering.
     * @param page the page to retrieve.
     * @param pageSize number of items to retrieve.
     * @param sortOrder speciied sorter properties like time frame order, on duty comparator etc
     * @param serviceProviderName service provider name whose contact property will be checked 
     * @return A page of devices.
     */
    public DevicesPage getPageOfDevices(Person person,
            Organization organization,
            SearchCriteria sqlSearchStatement,
            SearchCriteria sqlSearchStatementAnd,
            SearchCriteria criteria,
            SearchCriteria admGrouplist,
            Collection<String> colFilter,
            String sortColumn,
            boolean ascending,
            DefaultAdministrativeGroupImpl adGroupRegistry,
            int page,
            int pageSize,
            Comparator<Group> sortOrder,
            String serviceProviderName);

    /**
     * This method is to cast the device entity to a custom TextPagerDevice entity subclass.
     * Used for adding the new methods excusively for this device type.
     *
     * @param device input `Device` object.
     * @return TextPagerDevice entity.
     */
    public TextPagerDevice castToTextPagerDevice(Device device);

    /**
     *
     * This method is to cast the device entity to a custom VirtualDevice entity subclass.
     * Used for adding the new methods exclusively for this device type.
     *
     * @param device The device to be casted as VirtualDevice.
     * @return VirtualDevice entity.
     */
    public VirtualDevice castToVirtualDevice(Device device);

    /**
     * Method to retrieve device entity from device timeframe rule.
     *
     * @param ruleId DeviceTimeframeRule id
     * @return device entity.
     */
    public Device getDeviceFromDeviceTimeframeRule(Long ruleId);

    /**
     * Check if the DeviceType is used by any devices in organization.
     * @param deviceType DeviceType to check.
     * @param serviceProviderId service provider id that the device type applies to
     *    Checking will be conducted from the base organization of that selected service provider
     * @return True if it is in use.
     */
    public boolean checkIfDeviceTypeInUse(DeviceType deviceType, Long serviceProviderId);

    /**
     * @return the names of the organization device names with the given ids
     */
    public List<String> getDeviceNamesByIds(Collection<Long> deviceIds);

    /**
     * @return true when no text phone device lacks a country code; found once and then kept
     */
    public boolean isTextPhoneUsingCountryCode();

}
