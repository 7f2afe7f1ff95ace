/*
 * Models one person's notification device and keeps its type consistent with its device name and
 * provider. The first name or provider assigned fixes the type if none is set yet. Any later
 * mismatch throws TelviRoInvalidDataException before the field changes. An optional
 * DeviceTimeframe of date rules decides when the device is in schedule, and with no timeframe the
 * device counts as active at every time. Reachability checks combine owner notifiability, ACTIVE
 * status and that schedule. Marking the device deleted drops its name, provider and timeframe.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.apex.model.time.DeviceTimeframeImpl;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.JDOMUtility;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Class for modeling devices associated with people.
 *
 */
public class DeviceImpl extends GroupableRecipientImpl implements Device {

	/**
	 * Orders devices by owner display name, ignoring case; each device must have an owner, and a
	 * null device makes compare throw ClassCastException rather than return a value.
	 */
	public static class DefaultDeviceComparator implements Comparator<Device> {
		@Override
		public int compare(Device deviceOne, Device deviceTwo) {
			if ((deviceOne != null) && (deviceTwo != null))
				return deviceOne.getOwner().getDisplayName().compareToIgnoreCase(deviceTwo.getOwner().getDisplayName());
			else
				throw new ClassCastException(new LogProxy(DefaultDeviceComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
		}
	}

	public static class DeviceNameDeviceComparator implements Comparator<Device> {
		@Override
		public int compare(Device deviceOne, Device deviceTwo) {
			// Emptiness is tested on each device's own description, but the final order comes from
			// the descriptions of their device names, so both device names must be non-null once
			// both descriptions are filled.
			if ((deviceOne != null) && (deviceTwo != null)){
				//Devices with empty descriptions sort first
				if (StringUtility.isEmptyString(deviceOne.getDescription()) && StringUtility.isEmptyString(deviceTwo.getDescription()))
					return 0;
				else if (StringUtility.isEmptyString(deviceOne.getDescription()))
					return -1;
				else if (StringUtility.isEmptyString(deviceTwo.getDescription()))
					return 1;
				//Compare the descriptions of the device names
				return deviceOne.getDeviceName().getDescription().compareToIgnoreCase(
						deviceTwo.getDeviceName().getDescription());
			} else
				throw new ClassCastException(new LogProxy(DefaultDeviceComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
		}
	}
	private String description;
	private String details;
	private OrgUserServiceProvider provider;
	private DeviceType type;
	private boolean emergencyDevice;
	private DeviceTimeframe deviceTimeframe;
	/**
	 * Threshold defaults to LOW until set directly or by name.
	 */
	private NotificationPriority priorityThreshhold = NotificationPriority.LOW;
	private Organization org;
	private Person owner;
	private DeviceStatus deviceStatus;
	/**
	 * -1 marks a device with no sequence yet; setNextSequence takes the next number from the
	 * owner.
	 */
	private int sequence = -1;
	/**
	 * Delay starts at 0, while validationCode stays null until set.
	 */
	private Integer delay = 0, validationCode;
	private DeviceTestStatus testStatus = DeviceTestStatus.UNTESTED;
	private Long webUpdated;
	
	private boolean lock24x7;

	/**
	 * Public, non-final instance field; getDisplayName returns it in place of the owner and name
	 * once the device is flagged deleted.
	 */
	public String DELETED = "DELETED"; 
	/*Default Constructor*/
	public DeviceImpl() {
	}

	/*Convenience Constructor*/
	public DeviceImpl(Person person) {
		// Owner is set before the device is added to the person's owned devices, so the person
		// sees a device already pointing back at it; a null person throws NullPointerException on
		// the add.
		setOwner(person);
		person.addOwnedDevice(this);
	}

	@Override
	public DeviceTimeframe getDeviceTimeframe() {
		return deviceTimeframe;
	}

	@Override
	public OrgTimeZone getOwnerOrgTimeZone(){
		// A preferred timezone on the owner wins over the timezone of the owner's current site; an
		// owner must be set.
		if (getOwner().getPreferredTimezone() != null) {
			return getOwner().getPreferredTimezone();
		} else {
			return getOwner().getCurrentSite().getTimezone();
		}
	}
	public String getTimeframeXML(){
		Element root = new Element("device-timeframe");
		// The timeframe's own document content is moved under the device-timeframe root. With no
		// timeframe, a single pattern-name of "24 x 7" is written, matching isActive treating that
		// case as always active.
		if (null != getDeviceTimeframe())
			root.addContent(getDeviceTimeframe().toDocument().removeContent());
		else{
			Element e = new Element("pattern-name");
			e.setText("24 x 7");
			root.addContent(e);
		}
		Document document = new Document();
		document.setRootElement(root);
		return JDOMUtility.getXMLOutputter(false).outputString(document);
	}
	@Override
	public void setDeviceTimeframe(DeviceTimeframe timeframe) {
		this.deviceTimeframe = timeframe;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Device#removeInclusiveRule(long)
	 */
	@Override
	public void removeInclusiveRule(long ruleId){
		
		// Every included rule whose id matches is removed, not just the first, and removing
		// through the iterator keeps the loop valid while it drops entries; without a timeframe
		// nothing happens.
		if (getDeviceTimeframe()!= null){
			DeviceTimeframe timeFrame = getDeviceTimeframe();
			Iterator<DateRule> iter = timeFrame.getIncludedRules().iterator();
			while(iter.hasNext()){
				DateRule rule= iter.next();
				if (rule.getId()== ruleId){
					iter.remove();
				}				
			}

		}
	}

	@Override
	public boolean isEmergencyDevice() {
		return this.emergencyDevice;
	}

	@Override
	public void setEmergencyDevice(boolean emergencyDevice) {
		this.emergencyDevice = emergencyDevice;
	}

	@Override
	public String getName() {
		String result = "";
		// Returns an empty string, never null, when no device name is set.
		if (getDeviceName() != null) {
			result = super.getDeviceName().getName();
		}
		return result;
	}

	@Override
	public void setDeviceName(OrgDeviceName deviceName) {
		// A null name skips the type check, so a name can always be cleared. Otherwise a device
		// with no type adopts the name's type, and a name whose non-null type differs by identity
		// from the current type throws before the name is stored.
		if (deviceName != null) {
			if (type == null)
				type = deviceName.getType_2();
			else if ((deviceName.getType_2() != null) && (type != deviceName.getType_2()))
				throw new TelviRoInvalidDataException(logString(LogMessages.DEVICET_NO_MATCH));
		}
		super.setDeviceName(deviceName);
	}

	@Override
	public Person getOwner() {
		return owner;
	}

	@Override
	public long getOwnerId() {
		// 0 stands for "no owner" rather than throwing.
		if (getOwner() == null)
			return 0;
		else
			return getOwner().getId();
	}

	@Override
	public String getOwnerFullName() {
		if (getOwner() == null)
			return "";
		else
			return getOwner().getFullName();
	}

	@Override
	public void setOwner(Person person) {
		this.owner = person;
	}

	@Override
	public OrgUserServiceProvider getProvider() {
		return provider;
	}

	@Override
	public void setProvider(OrgUserServiceProvider provider) {
		// Same rule as setDeviceName: with no type, the provider's type is adopted, possibly null.
		// A differing non-null provider type throws before the provider field changes, and a null
		// provider always passes.
		if ((type == null) && (provider != null))
			this.type = provider.getDeviceType();
		else if ((provider != null) && (provider.getDeviceType() != null) && (type != provider.getDeviceType()))
			throw new TelviRoInvalidDataException(logString(LogMessages.PROVIDET_NO_MATCH));
		this.provider = provider;
	}

	@Override
	public DeviceType getType_2() {
		return type;
	}

	@Override
	public void setType(DeviceType type) {
		// A new type must agree with both the device name's and the provider's non-null types.
		// Either mismatch throws and leaves the old type in place, so the type can only be changed
		// freely while neither carries one.
		if ((getDeviceName() != null) && (getDeviceName().getType_2() != null) && (getDeviceName().getType_2() != type))
			throw new TelviRoInvalidDataException(logString(LogMessages.DEVICET_NO_MATCH));
		if ((getProvider() != null) && (getProvider().getDeviceType() != null) && (getProvider().getDeviceType() != type))
			throw new TelviRoInvalidDataException(logString(LogMessages.PROVIDET_NO_MATCH));
		
		this.type = type;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		// checkLength is run with an upper bound of 200 before the field is assigned.
		checkLength("Description", description , null, 200);
		this.description = description;
	}

	@Override
	public Organization getOrganization() {
		return org;
	}

	@Override
	public void setOrganization(Organization org) {
		this.org = org;
	}

	@Override
	public DeviceStatus getStatus() {
		return deviceStatus;
	}
	
	@Override
	public boolean isActive(){
		// Calls through to the status, so an unset status throws NullPointerException here, unlike
		// getBooleanStatus.
		return getStatus().isActive();
	}


	@Override
	public void setStatus(DeviceStatus status) {
		this.deviceStatus = status;
	}

	public void setStatus(String statusString) {
		setStatus(DeviceStatus.convertToEnumType(statusString));
	}

	/**
	 * <code>getBooleanStatus</code> is a helper method reporting the status as a boolean.
	 * @return <code>boolean</code> set true if the status is active.
	 */
	public boolean getBooleanStatus(){
		
		// A missing status reads as not active instead of failing.
		if (getStatus() == null){
			return false;
		}
		else{
			return getStatus().equals(DeviceStatus.ACTIVE);
		}
	}

	/**
	 * <code>setBooleanStatus</code> is a helper method setting the status from a boolean.
	 * @param active - true if the device status is active
	 */
	public void setBooleanStatus(boolean active){
		if (active){
			setStatus(DeviceStatus.ACTIVE);		}
		else{
			setStatus(DeviceStatus.INACTIVE);
		}
		
	}

	@Override
	public DeviceTestStatus getTestStatus() {

		return testStatus;
	}

	@Override
	public void setTestStatus(DeviceTestStatus status) {
		testStatus = status;
	}

	@Override
	public Integer getValidationCode() {
		return validationCode;
	}

	@Override
	public void setValidationCode(Integer validationCode) {
		this.validationCode = validationCode;
	}

	@Override
	public String getDisplayName() {
		// Display name is "owner full name - device name" for live devices, which needs both owner
		// and device name set.
		String name = DELETED;
		if (!getIsDeleted()){
			name=getOwner().getFullName() + " - " + getDeviceName().getName();
		}  
		return name;
		
	}

	@Override
	public String getDisplayDetails() {
		return getName() + " - " + getDetails();	
	}

	@Override
	public String getNotificationTargetName() {
		// The recipient target name and the device name are joined with a pipe, e.g. a target "T"
		// and name "N" give "T|N".
		return getTargetName() + "|" + getDeviceName().getName();
	}
	
	@Override
	public List<Object> registerMyEquates() {
		// Extends the inherited equates with owner, name and type, so two devices sharing all
		// three can be treated as equal.
		List<Object> myEquates = super.registerMyEquates();
		myEquates.addAll(createEquatesList(getOwner(), getName(), getType_2()));
		return myEquates;
	}
	
	@Override
	public boolean isActive(Date target) {
		// No timeframe means always active, which is how the "24 x 7" pattern in getTimeframeXML
		// is honoured.
		DeviceTimeframe timeframe = getDeviceTimeframe();
		if (timeframe !=  null)
			return getDeviceTimeframe().isActive(target);
		return true;
	}

	public boolean isActiveStatus(){
		return getStatus().isActive();
	}
	
	@Override
	public Date getNextActiveTimeframe(Date target) {
		// Without a timeframe the current time is returned, i.e. the device is active right now.
		DeviceTimeframe timeframe = getDeviceTimeframe();
		if (timeframe !=  null)
			return getDeviceTimeframe().getNextActiveTimeframe(target);
		return new Date();
	}

	@Override
	public Date getPreviousTimeframe(Date target){
		// As with the next timeframe, no timeframe yields the current time.
		DeviceTimeframe timeframe = getDeviceTimeframe();
		if (timeframe !=  null)
			return getDeviceTimeframe().getPreviousActiveTimeframe(target);
		return new Date();
	}

	@Override
	public int getSequence() {
		return sequence;
	}

	@Override
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	@Override
	public boolean setNextSequence() {
		// Returns true only when the owner's next sequence number differs from the one held
		// before, e.g. -1 becoming 3; an owner is required.
		int seq = getSequence();
		setSequence(getOwner().getNextDeviceSequenceNumber());
		if (seq != getSequence())
			return true;
		else
			return false;
	}

	@Override
	public void incrementSequence() {
		// No bounds check; decrementing from 0 gives -1, the same value used for "unassigned".
		setSequence(getSequence() + 1);
	}

	@Override
	public void decrementSequence() {
		setSequence(getSequence() - 1);
	}

	@Override
	public Integer getDelay() {
		return delay;
	}

	@Override
	public void setDelay(Integer delay) {
		this.delay = delay;
	}

	@Override
	public String getDetails() {
		return details;
	}

	@Override
	public void setDetails(String details) {
		this.details = details;
	}

	@Override
	public GlobalPIN getGlobalPIN(){
		// A fresh GlobalPIN is built on every call; nothing is cached on the device.
		return new GlobalPIN();
	}
	
	@Override
	public int compareTo(Recipient recip){
		
		// Any recipient that is not a Device throws ClassCastException. The other device is
		// compared against this one, so the order is reversed: owner, then type, then name,
		// descending.
		Device oldDevice = (Device)recip;
		int result;
		
		result = oldDevice.getOwner().compareTo(this.getOwner());
		if (result == 0){
			result = oldDevice.getType_2().compareTo(this.getType_2());
			if (result == 0){
				result = oldDevice.getName().compareTo(this.getName());
			}
		}
		return result;
	}

	@Override
	public NotificationPriority getPriorityThreshhold() {
		return priorityThreshhold;
	}

	@Override
	public void setPriorityThreshhold(NotificationPriority threshhold){
		priorityThreshhold = threshhold;
	}
	
	@Override
	public void setPriorityThreshholdByName(String threshholdName){
		// The name must be one accepted by NotificationPriority.valueOf; the result replaces the
		// current threshold.
		NotificationPriority newPriorityThreshhold = NotificationPriority.valueOf(threshholdName);
		setPriorityThreshhold(newPriorityThreshhold);		
	}
	
	@Override
	public SortedMap<String, String> getPriorityThreshholdSet() {
		// TreeMap keeps display priorities sorted by name, each mapped to its description;
		// repeated names keep the last description.
		SortedMap<String, String> priorityThreshholdMap = new TreeMap<String, String>();
		for (NotificationPriority currType : NotificationPriority.getDisplayValues())
			priorityThreshholdMap.put(currType.getName(), currType.getDescription());			
		return priorityThreshholdMap;
	}

	@Override
	public void addTimeframeRule(DateRule rule) {
		DeviceTimeframe timeframe = getDeviceTimeframe();
		// The timeframe is created lazily on the first rule and linked back to this device, so
		// both refer to each other before the rule is added.
		if (timeframe == null) {
			timeframe = new DeviceTimeframeImpl();
			setDeviceTimeframe(timeframe);
			timeframe.setDevice(this);
		}
		timeframe.addIncludeRule(rule);
	}

	@Override
	public void removeTimeframeRule(DateRule rule) {
		DeviceTimeframe timeframe = getDeviceTimeframe();
		// Removing from a device with no timeframe is a no-op rather than an error.
		if (timeframe != null)
			timeframe.removeIncludeRule(rule);
	}

	@Override
	public boolean hasTimeframeRule(DateRule rule) {
		DeviceTimeframe timeframe = getDeviceTimeframe();
		if (timeframe != null)
			return timeframe.hasInclusiveRule(rule);
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Device#isNotifiable()
	 */
	@Override
	public boolean isNotifiable() {
		//The owner must be notifiable and the device active.
		if (getOwner().isNotifiable() && (getStatus() == DeviceStatus.ACTIVE))
			return true;
		return false;
	}

	@Override
	public Date getEndOfHoliday(Date target) {
		// Null means no timeframe, so no holiday end is known.
		Date result = null;
		DeviceTimeframe timeframe = getDeviceTimeframe();
		if (timeframe != null)
			result = timeframe.getEndOfHoliday(target);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Device#changeTimeZone(com.mitebex.apex.model.location.OrgTimeZone)
	 */
	@Override
	public void changeTimeZone(OrgTimeZone newZone) {
		// With no timeframe there are no rule times to shift, so the call does nothing.
		if (getDeviceTimeframe() != null)
			getDeviceTimeframe().changeTimeZone(newZone);
	}
	/**
	 * Method <code>getDefaultComparator</code> returns a comparator that sorts Devices 
	 * by the display name of their owners. 
	 * 
	 * @return  - <code>Comparator<Device></code> object used to compare two devices. 
	 */
	public static Comparator<Device> getDefaultComparator() {
		return new DefaultDeviceComparator();
	}

	/**
	 * Method <code>getDeviceNameComparator</code> returns a comparator based on the description of the Device name.  
	 * @return - <code>Comparator<Device></code> object to use for comparing devices based on name. 
	 */
	public static Comparator<Device> getDeviceNameComparator() {
		return new DeviceNameDeviceComparator();
	}
	

	/**
	 * Returns the time this entity was updated by a web action
	 * 
	 */
	@Override
	public Long getWebUpdated() {
		return webUpdated;
	}

	/**
	 * Sets the time this entity was updated by a web action
	 * 
	 * @param webUpdated  
	 */
	@Override
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}
	
	/**
	 * check to see if this recipient type reports itself as being able to be reached at the current time. 
	 *  
	 * @see GroupableRecipientImpl#doNotificationReachableCheck(StringBuffer, Map)
	 * 
	 * @param reason - A string buffer to accept any notes about status from the method.
	 * @param checkedRecipients - The set of reachability calls that have been executed in the current go.
	 * @return - True if the Device reports it is still valid.  
	 */
	@Override
	protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients) {
		
		// The reason buffer is cleared before writing so it holds only this device's message, not
		// notes from earlier recipients.
		boolean result = isNotifiable();
		
		if (! result){
			reason.setLength(0);
			reason.append(logString(LogMessages.DEVICE_INVALID_NOW));
		}
		
		return result;
	}
	/**
	 * check to see if this recipient type reports itself as being able to be reached at the given time. 
	 *  
	 * @see GroupableRecipientImpl#doNotificationReachableCheck(StringBuffer, Map, Date)
	 * 
	 * @param reason - A string buffer to accept any notes about status from the method.
	 * @param checkedRecipients - The set of reachability calls that have been executed in the current go.
	 * @param checkTime - The date to test reachability against.
	 * @return - True if the Device reports it is still valid.  
	 */
	@Override
	protected boolean doNotificationReachableCheck(StringBuffer reason,
			Map<String, Recipient> checkedRecipients, Date checkTime) {
		
		boolean result = isNotifiable();
		// Both checks always run. When both fail, the second setLength(0) discards the
		// invalid-device note, so the reported reason is the schedule one.
		boolean scheduled = isActive(checkTime);
		
		if (! result){
			reason.setLength(0);
			reason.append(logString(LogMessages.DEVICE_INVALID_NOW));
		}
		if (! scheduled){
			reason.setLength(0);
			reason.append(logString(LogMessages.DEVICE_NOT_INSCHEDULE));			
			
		}
		if (result && scheduled)
			return true;
		else
			return false;
	}
		/* (non-Javadoc)
		 * @see com.mitebex.apex.model.Device#isLock24x7()
		 */
		@Override
		public boolean isLock24x7() {
			// Only stored and returned; none of the schedule methods in this class read it.
			return lock24x7;
		}

		/* (non-Javadoc)
		 * @see com.mitebex.apex.model.Device#setLock24x7(boolean)
		 */
		@Override
		public void setLock24x7(boolean lock24x7) {
			this.lock24x7 = lock24x7;
		}
	@Override
	public void setIsDeleted(boolean deleted) {
		// The inherited flag is set first. On deletion the name is cleared through super to skip
		// the type check. setProvider(null) always passes its checks, and the type value itself is
		// kept.
		super.setIsDeleted(deleted);
		
		if (deleted){
			super.setDeviceName(null);
			setProvider(null);
			setDeviceTimeframe(null);
		}
	}

}
