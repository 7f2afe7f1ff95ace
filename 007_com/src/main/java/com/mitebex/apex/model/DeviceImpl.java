/*
 * Models a notification device owned by a person: it holds the device's type, name, provider,
 * status, sequence, priority threshold and an optional timeframe of date rules. The type is state
 * shared by setDeviceName, setProvider and setType: a null type adopts the first non-null type
 * offered, and later values must match it or a TelviRoInvalidDataException is thrown. Schedule
 * questions go to the DeviceTimeframe when one exists; with none, the device counts as always
 * active. The reachability checks combine owner notifiability, status and schedule, and write a
 * reason into the caller's buffer.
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

public class DeviceImpl extends GroupableRecipientImpl implements Device {

	private String description;
	private String details;
	private OrgUserServiceProvider provider;
	private DeviceType type;
	private boolean emergencyDevice;
	private DeviceTimeframe deviceTimeframe;
	private Person owner;
	private NotificationPriority priorityThreshhold = NotificationPriority.LOW;
	private Organization org;
	private DeviceStatus deviceStatus;
	/**
	 * Starts at -1 until a sequence is assigned by setSequence or setNextSequence.
	 */
	private int sequence = -1;
	private Integer delay = 0;
	private Integer validationCode;
	private DeviceTestStatus testStatus = DeviceTestStatus.UNTESTED;
	private Long webUpdated;
	private boolean lock24x7;
	/**
	 * Instance initializer reading the static table; the static block below runs at class
	 * initialization, before any instance exists, so the entry is already filled here.
	 */
	public String DELETED = STRINGS[0];
	
	private static final String STRINGS[];

	public DeviceImpl() {
		super();
	}

	/**
	 * Links both sides: the device records its owner, then registers itself in the owner's owned
	 * devices, so newOwner must not be null.
	 */
	public DeviceImpl(Person newOwner) {
		super();
		setOwner(newOwner);
		newOwner.addOwnedDevice(this);
	}

	public DeviceTimeframe getDeviceTimeframe() {
		return deviceTimeframe;
	}

	/**
	 * Prefers the owner's own preferred zone and falls back to the zone of the owner's current
	 * site; both paths require an owner.
	 */
	public OrgTimeZone getOwnerOrgTimeZone () {
		if (this.getOwner().getPreferredTimezone() != null) {
			return this.getOwner().getPreferredTimezone();
		} else {
			return this.getOwner().getCurrentSite().getTimezone();
		}
	}
	
	/**
	 * Builds a standalone XML string around a root element; removeContent detaches the timeframe
	 * document's nodes so they can be re-parented under the new root, and without a timeframe a
	 * single placeholder child is written instead.
	 */
	public String getTimeframeXML() {
		Element root = new Element(STRINGS[3]);
		if (this.getDeviceTimeframe() != null) {
			List timeframe = this.getDeviceTimeframe().toDocument().removeContent();
			root.addContent(timeframe);
		} else {
			Element noTimeframe = new Element(STRINGS[4]);
			noTimeframe.setText(STRINGS[2]);
			root.addContent(noTimeframe);
		}
		Document doc = new Document();
		doc.setRootElement(root);
		return JDOMUtility.getXMLOutputter(false).outputString(doc);
	}
	
	public void setDeviceTimeframe(DeviceTimeframe newDeviceTimeframe) {
		deviceTimeframe = newDeviceTimeframe;
	}

	/*
	 * removeInclusiveRule
	 */
	@Override
	public void removeInclusiveRule(long dateRUleId) {
		if (this.getDeviceTimeframe() != null) {
			// Walks the rules with an explicit iterator so that matching rules can be removed
			// during the loop; every rule with the given id is removed, not only the first.
			Iterator rulesIterator = this.getDeviceTimeframe().getIncludedRules().iterator();
			while (rulesIterator.hasNext()) {
				DateRule r = (DateRule) rulesIterator.next();
				if (r.getId() == dateRUleId) {
					rulesIterator.remove();					
				}
			}
		}

	}
	/*
	 * isEmergencyDevice
	 */
	public boolean isEmergencyDevice() {
		return emergencyDevice;
	}

	/*
	 * setEmergencyDevice
	 */
	public void setEmergencyDevice(boolean e) {
		emergencyDevice = e;
	}

	/*
	 * getName
	 */
	public String getName() {
		// Returns an empty string rather than null when no device name is set.
		String name = "";
		if (super.getDeviceName() != null)
			name = super.getDeviceName().getName();
		return name;
	}

	/*
	 * setDeviceName
	 */
	public void setDeviceName(OrgDeviceName newValue) {
		// If the type has not been set before check the device type against
		// the new value. If setting it to a new value that does not match
		// the device type then throw an exception. To help synchronize
		// the device type does not have to match if it has not been set.
		if (newValue != null) {
			// First name offered adopts its type; e.g. with type null and a name whose type is T,
			// type becomes T, and a later name of type U (non-null, not T) throws. A name with a
			// null type is accepted without changing the type.
			if (type == null) {
				type = newValue.getType();
			} else if ((newValue.getType() != null) && (type != newValue.getType())) {
				throw new TelviRoInvalidDataException(this.logString(LogMessages.DEVICET_NO_MATCH));

			}
		}
		super.setDeviceName(newValue);
	}

	/*
	 * getOwner
	 */
	public Person getOwner() {
		return owner;
	}

	/*
	 * getOwnerId
	 */
	public long getOwnerId() {
		// Returns 0 when there is no owner.
		if (getOwner() == null)
			return 0;
		else
			return getOwner().getId();
	}
	
	/*
	 * getOwnerFullName
	 */
	public String getOwnerFullName() {
		if (getOwner() == null) {
			return "";
		} else {
			return getOwner().getFullName();
		}
	}	

	/*
	 * setOwner
	 */

	public void setOwner(Person newOwner) {
		this.owner = newOwner;
	}

	/*
	 * getProvider
	 */
	public OrgUserServiceProvider getProvider() {
		return provider;
	}

	/*
	 * setProvider
	 */
	public void setProvider(OrgUserServiceProvider provider) {
		// If the type has not been set before check the device type against
		// the new value. If setting it to a new value that does not match
		// the device type then throw an exception. To help synchronize
		// the device type does not have to match if it has not been set.
		if (type == null && provider != null) {
			// Same adoption rule as setDeviceName: an unset type takes the provider's type; a
			// provider whose non-null type differs from the set type is rejected before the field
			// changes. Passing null skips both checks.
			type = provider.getDeviceType();
		} else if ((provider != null) && (provider.getDeviceType() != null) && (type != provider.getDeviceType())) {
			throw new TelviRoInvalidDataException(this.logString(LogMessages.PROVIDET_NO_MATCH));
		}
		this.provider = provider;
	}

	/*
	 * getType
	 */
	public DeviceType getType() {
		return type;
	}

	/*
	 * setType
	 */
	public void setType(DeviceType tc) {
		// If a type has been set then check if it matches with the device name
		// and provider. The name and provider type do not have to match if it is
		// not set
		if (getDeviceName() != null) {
			// Both the current name's type and the provider's type must equal tc when they are
			// non-null, so a type change is only possible after clearing or replacing a
			// conflicting name or provider.
			DeviceType deviceNameType = getDeviceName().getType();
			if ((deviceNameType != null) && (deviceNameType != tc)) {
				throw new TelviRoInvalidDataException(this.logString(LogMessages.DEVICET_NO_MATCH));

			}
		}
		if (getProvider() != null) {
			DeviceType providerType = getProvider().getDeviceType();
			if ((providerType != null) && (providerType != tc)) {
				throw new TelviRoInvalidDataException(this.logString(LogMessages.PROVIDET_NO_MATCH));

			}
		}
		type = tc;
	}

	/*
	 * getDescription
	 */
	public String getDescription() {
		return description;
	}

	/*
	 * setDescription
	 */
	public void setDescription(String desc) {
		// Rejects descriptions over the length limit of 200 via the inherited check before
		// storing.
		checkLength(STRINGS[5], desc, null, 200);
		description = desc;
	}

	/*
	 * getOrganization
	 */
	public Organization getOrganization() {
		return org;
	}

	/*
	 * setOrganization
	 */
	public void setOrganization(Organization org) {
		this.org = org;
	}

	/*
	 * getStatus
	 */
	public DeviceStatus getStatus() {
		return deviceStatus;
	}

	public boolean isActive()
	{
		return getStatus().isActive();
	}

	/*
	 * setStatus
	 */
	public void setStatus(DeviceStatus status) {
		this.deviceStatus = status;
	}
	
	public void setStatus(String statusName) {
		setStatus(DeviceStatus.convertToEnumType(statusName));
	}
	
	/**
	 * A null status counts as false; only ACTIVE gives true.
	 */
	public boolean getBooleanStatus() {
		if (getStatus() == null)
			return false;
		else
			return getStatus().equals(DeviceStatus.ACTIVE);
	}
	
	public void setBooleanStatus(boolean status) {
		if (status) {
			setStatus(DeviceStatus.ACTIVE);
		} else {
			setStatus(DeviceStatus.INACTIVE);
		}
	}
	
	/*
	 * getTestStatus
	 */
	public DeviceTestStatus getTestStatus() {
		return testStatus;
	}

	/*
	 * setTestStatus
	 */
	public void setTestStatus(DeviceTestStatus newStatus) {
		testStatus = newStatus;
	}

	/*
	 * getValidationCode
	 */
	public Integer getValidationCode() {
		return validationCode;
	}

	/*
	 * setValidationCode
	 */
	public void setValidationCode(Integer validationCode) {
		this.validationCode = validationCode;
	}

	/**
	 * Deleted devices show the fixed deleted label; otherwise owner full name, a separator and
	 * device name are joined, which needs both an owner and a device name.
	 */
	public String getDisplayName() {
		String name = DELETED;
		if (!getIsDeleted())
			name = this.getOwner().getFullName() + STRINGS[1] + this.getDeviceName().getName();
		return name;
	}

	public String getDisplayDetails() {
		return this.getName() + STRINGS[1] + this.getDetails();
	}

	public String getNotificationTargetName() {
		return this.getTargetName() + "" + this.getDeviceName().getName();
	}


	/*
	 * registerMyEquates
	 */
	public List<Object> registerMyEquates() {

		// Extends the parent's equality keys with owner, name and type, so two devices match on
		// these in addition to the inherited keys.
		List<Object> equateKeys = super.registerMyEquates();
		Object[] myKeys = new Object[] { this.getOwner(), this.getName(), this.getType() };

		equateKeys.addAll(this.createEquatesList(myKeys));

		return equateKeys;
	}

	/*
	 * isActive
	 */
	public boolean isActive(Date checkDate) {
		// Without a timeframe the device is treated as active at any date.
		if (this.getDeviceTimeframe() != null)
			return this.getDeviceTimeframe().isActive(checkDate);
		else
			return true;
	}

	public boolean isActiveStatus() {
		return this.getStatus().isActive();
	}

	public Date getNextActiveTimeframe(Date checkDate) {
		// Without a timeframe the current time is returned, since the device is already active.
		if (this.getDeviceTimeframe() != null)
			return this.getDeviceTimeframe().getNextActiveTimeframe(checkDate);
		else
			return new Date();
	}

	public Date getPreviousTimeframe(Date checkDate) {
		if (this.getDeviceTimeframe() != null)
			return this.getDeviceTimeframe().getPreviousActiveTimeframe(checkDate);
		else
			return new Date();
	}

	/*
	 * getSequence
	 */
	public int getSequence() {
		return sequence;
	}

	/*
	 * setSequence
	 */
	public void setSequence(int seq) {
		sequence = seq;
	}

	/*
	 * setNextSequence
	 */
	public boolean setNextSequence() {
		// Takes the owner's next device sequence number and reports whether it changed; e.g. old
		// -1 and owner returning 3 gives true, while re-assigning the same number gives false.
		int oldSequence = this.getSequence();
		this.setSequence(this.getOwner().getNextDeviceSequenceNumber());
		if (oldSequence != this.getSequence())
			return true;
		else
			return false;
	}

	/*
	 * incrementSequence
	 */
	public void incrementSequence() {
		int seq = this.getSequence();
		setSequence(seq + 1);
	}

	/*
	 * decrementSequence
	 */
	public void decrementSequence() {
		int seq = this.getSequence();
		setSequence(seq - 1);
	}

	/*
	 * getDelay
	 */
	public Integer getDelay() {
		return delay;
	}

	/*
	 * setDelay
	 */
	public void setDelay(Integer delay) {
		this.delay = delay;
	}

	/*
	 * getDetails
	 */
	public String getDetails() {
		return details;
	}

	/*
	 * setDetails
	 */
	public void setDetails(String details) {
		this.details = details;
	}

	public GlobalPIN getGlobalPIN() {
		// Each call returns a fresh GlobalPIN instance.
		return new GlobalPIN();
	}
	
	public int compareTo(Recipient o) {
		// Casts the argument to Device and compares the other device against this one, by owner,
		// then type, then name, each step used only on a tie; the sign is thus the reverse of
		// comparing this device to the other.
		Device dr = (Device) o;
		int result = dr.getOwner().compareTo(this.getOwner());
		if (result == 0) {
			result = dr.getType().compareTo(this.getType());
		}
		if (result == 0) {
			result = dr.getName().compareTo(this.getName());

		}
		return result;
	}

	public NotificationPriority getPriorityThreshhold() {
		return priorityThreshhold;
	}

	public void setPriorityThreshhold(NotificationPriority priority) {
		this.priorityThreshhold = priority;
	}

	public void setPriorityThreshholdByName(String priorityName) {
		NotificationPriority priority = NotificationPriority.valueOf(priorityName);
		setPriorityThreshhold(priority);
	}

	public SortedMap<String, String> getPriorityThreshholdSet() {
		// Keyed by priority name in a TreeMap, so entries come back sorted by name and a repeated
		// name keeps only the last description.
		SortedMap<String, String> prioritySet = new TreeMap<String, String>();
		for (NotificationPriority p : NotificationPriority.getDisplayValues()) {
			prioritySet.put(p.getName(), p.getDescription());
		}
		return prioritySet; 
	}

	public void addTimeframeRule(DateRule rule) {
		DeviceTimeframe timeframe = this.getDeviceTimeframe();
		// Creates the timeframe lazily on the first rule and links it back to this device before
		// adding the rule.
		if (timeframe == null) {
			timeframe = new DeviceTimeframeImpl();
			this.setDeviceTimeframe(timeframe);
			timeframe.setDevice(this);
		}
		timeframe.addIncludeRule(rule);
	}

	public void removeTimeframeRule(DateRule rule) {
		DeviceTimeframe timeframe = this.getDeviceTimeframe();
		if (timeframe != null) {
			timeframe.removeIncludeRule(rule);
		}
	}

	public boolean hasTimeframeRule(DateRule rule) {
		boolean exists = false;
		DeviceTimeframe timeframe = this.getDeviceTimeframe();
		if (timeframe != null) {
			exists = timeframe.hasInclusiveRule(rule);
		}
		return exists;
	}

	public boolean isNotifiable() {
		// Reachable only when the owner is notifiable and the status is exactly ACTIVE.
		if (getOwner().isNotifiable() && (this.getStatus() == DeviceStatus.ACTIVE))
			return true;
		else
			return false;
	}

	public Date getEndOfHoliday(Date currentDate) {

		// Stays null when there is no timeframe.
		Date endHoliday = null;
		DeviceTimeframe timeframe = this.getDeviceTimeframe();
		if (timeframe != null) {
			endHoliday = timeframe.getEndOfHoliday(currentDate);
		}
		return endHoliday;
	}
	
	public void changeTimeZone(OrgTimeZone newTimezone) {
		if (this.getDeviceTimeframe() != null) {
			this.getDeviceTimeframe().changeTimeZone(newTimezone);
		}
	}

	public static Comparator<Device> getDefaultComparator() {
		return new DefaultDeviceComparator();
	}

	public static Comparator<Device> getDeviceNameComparator() {
		return new DeviceNameDeviceComparator();
	}

	// Decodes the obfuscated string table
	static {
		// Each entry is passed through decode, in order, into a table of the same length.
		String[] encoded = { "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character is XORed with a key chosen by its position modulo 5, so the keys
			// repeat every five characters; the result is interned.
			switch (i % 5) {
				case 0:
					key = 43;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 83;
					break;
				default:
					key = 55;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/*
	 * getWebUpdated
	 */
	public Long getWebUpdated() {
		return webUpdated;
	}

	/*
	 * setWebUpdated
	 */
	public void setWebUpdated(Long updated) {
		this.webUpdated = updated;
	}

	@Override
	protected boolean doNotificationReachableCheck(StringBuffer message, Map<String, Recipient> parentRecipients) {
		// On failure the caller's buffer is cleared and replaced with the device-invalid message,
		// not appended to.
		boolean reachable = this.isNotifiable();
		if (!reachable) {
			message.setLength(0);
			message.append(this.logString(LogMessages.DEVICE_INVALID_NOW));
		}
		return reachable;
	}

	@Override
	protected boolean doNotificationReachableCheck(StringBuffer message, Map<String, Recipient> parentRecipients, Date currentTime) {
		boolean reachableNow = this.isNotifiable();
		// Checks status and schedule separately; when both fail, the schedule message is written
		// last and is the only text left in the buffer.
		boolean reachableTime = this.isActive(currentTime);
		if (!reachableNow) {
			message.setLength(0);
			message.append(this.logString(LogMessages.DEVICE_INVALID_NOW));
		}
		if (!reachableTime) {
			message.setLength(0);
			message.append(this.logString(LogMessages.DEVICE_NOT_INSCHEDULE));
		}
		return reachableNow && reachableTime;
	}

	@Override
	public boolean isLock24x7() {
		return lock24x7;
	}

	@Override
	public void setLock24x7(boolean lock) {
		lock24x7 = lock;
	}
	
	/**
	 * On deletion the name is cleared through the parent setter, avoiding this class's type check,
	 * and provider and timeframe are cleared; the type field itself is kept.
	 */
	public void setIsDeleted(boolean isDeleted) {
		super.setIsDeleted(isDeleted);
		if (isDeleted) {
			super.setDeviceName(null);
			setProvider(null);
			setDeviceTimeframe(null);
		}
	}

	public static class DefaultDeviceComparator implements Comparator<Device> {

		/*
		 * Orders devices by their owner's display name.
		 */
		public int compare(Device left, Device right) {

			int result = 0;
			
			// Either argument being null raises ClassCastException carrying a logged message.
			if ((left == null) || (right == null)) {
				throw new ClassCastException(new LogProxy(DefaultDeviceComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}

			// Case-insensitive comparison of the owners' display names; devices of the same owner
			// compare equal.
			result = left.getOwner().getDisplayName().compareToIgnoreCase(right.getOwner().getDisplayName());
			
			return result;
		}
	}

	public static class DeviceNameDeviceComparator implements Comparator<Device> {

		/*
		 * Orders devices by their device name description; devices without a
		 * description come first.
		 */
		public int compare(Device left, Device right) {

			int result = 0;
			
			if ((left == null) || (right == null)) {
				throw new ClassCastException(new LogProxy(DefaultDeviceComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}

			// Devices whose own description is empty sort before those with one, and two such
			// devices compare equal; only when both have a description are their device name
			// descriptions compared, case-insensitively.
			if (StringUtility.isEmptyString(left.getDescription())) {
				if (StringUtility.isEmptyString(right.getDescription())) {
					result = 0;
				} else {
					result = -1;
				}
			} else {
				if (StringUtility.isEmptyString(right.getDescription())) {
					result = 1;
				} else {
					// Compare the two devices by their device name description
					result = left.getDeviceName().getDescription().compareToIgnoreCase(right.getDeviceName().getDescription());
				}
			}
			
			return result;
		}
	}
}
