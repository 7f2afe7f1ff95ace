/*
 * A plain data holder for a PIN record, whose setters store values without any checks; only
 * toString has logic, picking one identifying value to display.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.notifications.live.LiveNotification;

public class GlobalPIN
{

    private long globalPinId;
    private String pin;
    private String address;
    private String targetName;
    private PhoneNumber phoneNumber;
    private LiveNotification liveNotification;

    /**
     * Falls through pin, then address, then phone number and returns the first that is non-null,
     * so an object with pin null and address "addr1" prints "addr1"; if all three are null it
     * returns the empty string, never null. An empty-string pin still wins, since only null is
     * skipped.
     */
    @Override
    public String toString()
    {
        String globalPinToString = "";
        if (getPin() != null)
        {
            globalPinToString = getPin();
        }else if (getAddress() != null)
        {
            globalPinToString = getAddress();
        }else if (getPhoneNumber() != null)
        {
            globalPinToString = getPhoneNumber().toString();
        }
        return globalPinToString;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public PhoneNumber getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public String getPin()
    {
        return pin;
    }

    public void setPin(String pin)
    {
        this.pin = pin;
    }

	public long getGlobalPinId() {
		return globalPinId;
	}

	public void setGlobalPinId(long globalPinId) {
		this.globalPinId = globalPinId;
	}
    
    public LiveNotification getLiveNotification() {
        return liveNotification;
    }
    public void setLiveNotification(LiveNotification liveNotification) {
        this.liveNotification = liveNotification;
    }

    public String getTargetName()
    {
        return targetName;
    }

    public void setTargetName(final String targetName)
    {
        this.targetName = targetName;
    }




}
