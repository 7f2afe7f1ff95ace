/*
 * Shared base for the device form views, holding an editable copy of the fields common to every
 * Device. Subclasses call populateView(Device) to load the copy and populateDevice(Device) to
 * write it back, each adding its own contact field. Changing the provider, or a subclass's contact
 * field, calls resetValidationStatus, which drops the validation code and marks the device
 * untested, so a changed destination has to be validated again. Two lock flags let the page stop
 * the emergency flag and the status from being written back.
 */
package com.mitebex.apex.web.view.devices;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.DeviceTestStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;

public abstract class DeviceView
{
    /**
     * Sentinel country value; NumericPagerDeviceView.getDevice treats it as an explicit request to
     * clear the country, area code and pager number.
     */
    public static final String EMPTY_COUNTRY_CODE = "EMPTY_COUNTRY_CODE";

    private OrgDeviceName deviceName;
    private String description;
    private OrgUserServiceProvider provider;
    private DeviceType type;
    private boolean emergencyDevice;
    private Person owner;
    private NotificationPriority priorityThreshhold;
    private Organization org;
    private DeviceStatus deviceStatus;
    /**
     * Integer rather than int so a missing delay or validation code stays null on the round trip
     * to the device.
     */
    private Integer delay;
    private Integer validationCode;
    private DeviceTestStatus testStatus;

    /**
     * When true, populateDevice leaves the device's own emergency flag untouched, so whatever the
     * form held for that field is ignored.
     */
    private boolean lockEmergencyDevice = false;
    /**
     * When true, populateDevice keeps the device's existing status instead of the view's.
     */
    private boolean lockDeviceStatus = false;

    /**
     * Copies all twelve shared fields from the device; the lock flags are view-only and are not
     * read from it.
     */
    protected void populateView(Device device)
    {
        deviceName = device.getDeviceName();
        description = device.getDescription();
        provider = device.getProvider();
        type = device.getType();
        emergencyDevice = device.isEmergencyDevice();
        owner = device.getOwner();
        priorityThreshhold = device.getPriorityThreshhold();
        org = device.getOrganization();
        deviceStatus = device.getStatus();
        delay = device.getDelay();
        validationCode = device.getValidationCode();
        testStatus = device.getTestStatus();
    }

    /**
     * Writes the shared fields back to the given device. validationCode and testStatus are written
     * too, so a reset made in the view reaches the device. The two locked fields are skipped when
     * their flags are set.
     */
    public void populateDevice(Device device)
    {
        device.setDeviceName(deviceName);
        device.setDescription(description);
        device.setProvider(provider);
        device.setType(type);
        if(isLockEmergencyDevice() == false)
        {
            device.setEmergencyDevice(emergencyDevice);
        }
        device.setOwner(owner);
        device.setPriorityThreshhold(priorityThreshhold);
        device.setOrganization(org);
        if(isLockDeviceStatus() == false)
        {
            device.setStatus(deviceStatus);
        }
        device.setDelay(delay);
        device.setValidationCode(validationCode);
        device.setTestStatus(testStatus);
    }

    /**
     * Goes through setValidationCode so a subclass override still sees the cleared code; the test
     * status becomes UNTESTED.
     */
    protected void resetValidationStatus()
    {
        setValidationCode(null);
        testStatus = DeviceTestStatus.UNTESTED;
    }

    public void setDeviceName(OrgDeviceName deviceName)
    {
        this.deviceName = deviceName;
    }

    public OrgDeviceName getDeviceName()
    {
        return deviceName;
    }

    public boolean isEmergencyDevice()
    {
        return emergencyDevice;
    }

    public void setEmergencyDevice(boolean emergencyDevice)
    {
        this.emergencyDevice = emergencyDevice;
    }

    public Person getOwner()
    {
        return owner;
    }

    public void setOwner(Person owner)
    {
        this.owner = owner;
    }

    public OrgUserServiceProvider getProvider()
    {
        return provider;
    }

    /**
     * Same null-safe change check the subclass setters use: only a real change, such as provider
     * to null or one provider to another, resets validation.
     */
    public void setProvider(OrgUserServiceProvider provider)
    {
        if(provider == null && this.provider != null)
        {
            resetValidationStatus();
        }
        else if(provider != null && !provider.equals(this.provider))
        {
            resetValidationStatus();
        }
        this.provider = provider;
    }

    public DeviceType getType()
    {
        return type;
    }

    public void setType(DeviceType type)
    {
        this.type = type;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Organization getOrganization()
    {
        return org;
    }

    public void setOrganization(Organization org)
    {
        this.org = org;
    }

    public DeviceStatus getStatus()
    {
        return deviceStatus;
    }

    /**
     * Calls isActive on the status directly, so a status must have been set or loaded first.
     */
    public boolean isActiveStatus()
    {
        return getStatus().isActive();
    }

    public void setStatus(DeviceStatus deviceStatus)
    {
        this.deviceStatus = deviceStatus;
    }

    /**
     * @param statusString - the status as a string, converted to a DeviceStatus
     */
    public void setStatus(String statusString)
    {
        // Lets a string form value select the status through DeviceStatus.convertToEnumType.
        setStatus(DeviceStatus.convertToEnumType(statusString));
    }

    public void setValidationCode(Integer validationCode)
    {
        this.validationCode = validationCode;
    }

    public Integer getValidationCode()
    {
        return validationCode;
    }

    public DeviceTestStatus getTestStatus()
    {
        return testStatus;
    }

    public void setTestStatus(DeviceTestStatus testStatus)
    {
        this.testStatus = testStatus;
    }

    public Integer getDelay()
    {
        return delay;
    }

    public void setDelay(Integer delay)
    {
        this.delay = delay;
    }

    public NotificationPriority getPriorityThreshhold()
    {
        return priorityThreshhold;
    }

    public void setPriorityThreshhold(NotificationPriority priorityThreshhold)
    {
        this.priorityThreshhold = priorityThreshhold;
    }

    /**
     * Enum.valueOf needs the exact constant name and throws IllegalArgumentException for an
     * unknown name.
     */
    public void setPriorityThreshholdByName(String threshholdName)
    {
        NotificationPriority newPriorityThreshhold = NotificationPriority.valueOf(threshholdName);
        setPriorityThreshhold(newPriorityThreshhold);
    }

    public boolean isLockEmergencyDevice()
    {
        return lockEmergencyDevice;
    }

    public void setLockEmergencyDevice(boolean lockEmergencyDevice)
    {
        this.lockEmergencyDevice = lockEmergencyDevice;
    }

    public boolean isLockDeviceStatus()
    {
        return lockDeviceStatus;
    }

    public void setLockDeviceStatus(boolean lockDeviceStatus)
    {
        this.lockDeviceStatus = lockDeviceStatus;
    }
}
