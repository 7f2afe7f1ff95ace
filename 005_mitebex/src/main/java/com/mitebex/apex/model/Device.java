package com.mitebex.apex.model;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DeviceTimeframe;

import java.util.Date;
import java.util.Map;

/**
 * An interface to the class Device.
 *
 */
public interface Device extends GroupableRecipient, AuditableModelObject
{
    /**
     * Sets the time frame of the device.
     *
     * @param dtf the new time frame object
     */
    void setDeviceTimeframe(DeviceTimeframe dtf);

    /**
     * Gets the single timeframe rule from the device.
     *
     * @return the single timeframe rule
     */
    DeviceTimeframe getDeviceTimeframe();

    /**
     * Gets the previous active timeframe.
     *
     * @param curTime the cur time
     * @return the previous active time
     */
    Date getPreviousTimeframe(Date curTime);

    /**
     * Gets the next time that this device should be activated.
     *
     * @param curTime the current time from where to search for the next active time
     * @return the next activation time
     */
    Date getNextActiveTimeframe(Date curTime);

    /**
     * Return a TimeZone object for the owner's organization.
     * @return the OrgTimeZone object
     */
    OrgTimeZone getOwnerOrgTimeZone();

    /**
     * Returns if this is a device which notifies emergency.
     * @return true if emergency, false otherwise
     */
    boolean isEmergencyDevice();

    /**
     * Returns whether the device is locked to 24x7.
     * @return true if locked to 24x7
     */
    boolean isLock24x7();

    /**
     * Sets whether the device is locked to 24x7.
     * @param sw true to lock the device to 24x7
     */
    void setLock24x7(final boolean sw);

    /**
     * Sets whether this is an emergency device.
     * @param sw true for an emergency device
     */
    void setEmergencyDevice(final boolean sw);

    /**
     *
     * @param curTime the time to check
     * @return whether the device is active at the given time
     */
    boolean isActive(Date curTime);

    /**
     * Gets the details.
     *
     * @return the details
     */
    String getDetails();

    /**
     * the details to set
     * @param details
     */
    void setDetails(final String details);

    /**
     * sets the timezone
     * @param timeZone
     */
    void changeTimeZone(final OrgTimeZone timeZone);

    /**
     *
     * @return the name of the Device
     */
    String getName();

    /**
     *
     * @return owner id
     */
    long getOwnerId();

    /**
     *
     * @return the owner of the Device
     */
    Person getOwner();

    /**
     *
     * @param owner the owner of the Device to set
     */
    void setOwner(Person owner);

    /**
     *
     * @return owner full name
     */
    String getOwnerFullName();

    /**

     * @return the person provider
     */
    OrgUserServiceProvider getProvider();

    /**

     * @param provider the provider of the Device to set
     */
    void setProvider(OrgUserServiceProvider provider);

    /**

     * @return the type of the Device
     */
    DeviceType getType();

    /**
     * @param type the type of the Device to set
     */
    void setType(DeviceType type);

    /**
     * Gets the Device description
     *
     * @return the description
     */
    String getDescription();


    /**
     *
     * @param date the date on which to end the holiday for this device.
     * @return the date
     */
    Date getEndOfHoliday(Date date);

    /**
     * The Device description to set
     *
     * @param description the description
     */
    void setDescription(String description);

    /**
     * Removes the inclusive rule with the given id.
     *
     * @param rid the id of the rule to remove
     */
    void removeInclusiveRule(long rid);

    /**
     * Rules added here are the ones hasTimeframeRule reports and removeTimeframeRule takes out.
     */
    void addTimeframeRule(DateRule r);

    void removeTimeframeRule(DateRule r);

    /**
     * Use this before adding a rule if a rule must not appear twice.
     */
    boolean hasTimeframeRule(DateRule r);



    /**
     * The Device organization
     * @return the organization
     */
    Organization getOrganization();

    /**
     * The Device organization to set
     * @param organization the organization
     */
    void setOrganization(Organization organization);

    /**
     *
     * @return the test status
     */
    DeviceTestStatus getTestStatus();

    /**
     *
     * @param testStatus the deviceTestStatus to set
     */
    void setTestStatus(DeviceTestStatus testStatus);

    /**
     *
     * @return the Device ValidationCode
     */
    Integer getValidationCode();

    /**
     *
     * @param validationCode the validation code to set
     */
    void setValidationCode(Integer validationCode);

    /**
     *
     * @return the sequence of device for any
     * given roster
     */
    int getSequence();

    /**
     *
     * @param seq the sequence number
     */
    void setSequence(int seq);

    /**
     *
     * @return Integer the delay of hooking on to the next device
     */
    Integer getDelay();

    /**
     *
     * @param delay the delay to set
     */
    void setDelay(Integer delay);

    /**
     * Moves the device to its next sequence.
     */
    boolean setNextSequence();

    /**
     * These step the roster sequence that getSequence reports. Use setSequence to set an absolute
     * position.
     */
    void incrementSequence();

    void decrementSequence();

    /**
     *
     * @return the DeviceStatus of the Device
     */
    DeviceStatus getStatus();

    /**
     *
     * @param status the status of the Device
     */
    void setStatus(DeviceStatus status);
    
    /**
     * This is separate from getDetails and setDetails, which carry the details as stored.
     */
    String getDisplayDetails();

    /**
     *
     * @return Global pin associated to the device
     */
    GlobalPIN getGlobalPIN();

    /**
     *
     * @return Priority
     */
    NotificationPriority getPriorityThreshhold();

    /**
     *
     * @param priority the priority threshold to set
     */
    void setPriorityThreshhold(NotificationPriority priority);
    
    /**
     * 
     * @param priorityName
     */
    public void setPriorityThreshholdByName(String priorityName);
    
    
    /**
     * The "Threshhold" spelling is shared by the getter, the setter and
     * setPriorityThreshholdByName. Implementations must use the same names.
     */
    Map<String, String> getPriorityThreshholdSet();

}
