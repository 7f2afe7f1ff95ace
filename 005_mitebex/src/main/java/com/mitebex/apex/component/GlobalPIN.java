package com.mitebex.apex.component;

import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.notifications.live.LiveNotification;

/**
 * The GlobalPIN class holds information about globally unique response codes.
 *
 *
 */
public class GlobalPIN {
	// Global ID (PK)
	private long globalPinId;
	// Unique response code
	private String pin;
	// In case it's an email address
	private String address;
	// Name of the recipient target
	private String targetName;
	// In case it's a phone number
	private PhoneNumber phoneNumber;
	
	// In case we need/want the notification
	private LiveNotification liveNotification;

	/**
	 * Return a String version of the PIN, the email address or the phone number used to create this object.
	 *
	 * @return String
	 */
	@Override
	public String toString() {
		// Either the unique response code PIN...
		String result = "";

		// Priority is PIN, then address, then phone number. For example, with pin "1234" and an
		// address both set, the result is "1234". If all three are null, the result is an empty
		// string, never null.
		if (getPin() != null)
			result = getPin();

		// ...or the email address that was entered...
		else if (getAddress() != null)
			result = getAddress();

		// ...or the phone number entered.
		else if (getPhoneNumber() != null)
			result = getPhoneNumber().toString();

		return result;
	}

	/**
	 * Return the email address.
	 *
	 * @return String
	 */
	public String getAddress()
	{
		return address;
	}

	/**
	 * Set the email address.
	 *
	 * @param address
	 */
	public void setAddress(String address)
	{
		this.address = address;
	}

	/**
	 * Return the phone number.
	 *
	 * @return PhoneNumber
	 */
	public PhoneNumber getPhoneNumber()
	{
		return phoneNumber;
	}

	/**
	 * Set the phone number.
	 *
	 * @param phoneNumber
	 */
	public void setPhoneNumber(PhoneNumber phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Return the PIN assigned to the recipient.
	 *
	 * @return String
	 */
	public String getPin()
	{
		return pin;
	}

	/**
	 * Set the PIN for the recipient.
	 *
	 * @param pin
	 */
	public void setPin(String pin)
	{
		this.pin = pin;
	}

	/**
	 * Return the globalPinId.
	 *
	 * @return long
	 */
	public long getGlobalPinId() {
		// This is a primitive, so it reads 0 until it is set.
		return globalPinId;
	}

	/**
	 * Set the globalPinId.
	 *
	 * @param globalPinId
	 */
	public void setGlobalPinId(long globalPinId) {
		this.globalPinId = globalPinId;
	}

	/**
	 * Return the live notification object.
	 *
	 * @return LiveNotification
	 */
	public LiveNotification getLiveNotification()
	{
		return liveNotification;
	}

	/**
	 * Set the live notification object.
	 *
	 * @param liveNotification
	 */
	public void setLiveNotification(LiveNotification liveNotification)
	{
		this.liveNotification = liveNotification;
	}

	/**
	 * Return the recipient target for this PIN.
	 *
	 * @return String
	 */
	public String getTargetName() {
		return targetName;
	}

	/**
	 * Set the recipient target for this PIN.
	 *
	 * @param recipientTarget
	 */
	public void setTargetName(String recipientTarget) {
		// The value stored is the recipient target passed in. No check is made on it, so null is
		// kept as given.
		this.targetName = recipientTarget;
	}
}
