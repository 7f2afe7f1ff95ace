/*
 * SOAP view of a BES device. The superclass constructor fills the common device fields, this class
 * adds the device address as pinOrEmail, and its accessors read and write the inherited fields
 * directly.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.BESDevice;

public class SoapDetailedBlackBerryDevice extends SoapDetailedDevice
{
	private String pinOrEmail;

	public SoapDetailedBlackBerryDevice (BESDevice device)
	{
		super(device);
		// Copied once at construction, so later reassignment of the device's address is not
		// reflected here.
		pinOrEmail = device.getAddress();
	}
	
	/**
	 * The accessors below use fields declared in SoapDetailedDevice, so they share state with
	 * whatever that class sets in its constructor.
	 */
	public String getTargetName ()
	{
		return targetName;
	}
	
	public void setTargetName (String targetName)
	{
		this.targetName = targetName;
	}
	
	public boolean isActive ()
	{
		return active;
	}
	
	public void setActive (boolean active)
	{
		this.active = active;
	}
	
	public boolean isDefault ()
	{
		return isDefault;
	}
	
	/**
	 * Paired with isDefault() for the same inherited flag.
	 */
	public void setDefault (boolean defaultValue)
	{
		this.isDefault = defaultValue;
	}
	
	public int getDelay ()
	{
		return delay;
	}
	
	public void setDelay (int delay)
	{
		this.delay = delay;
	}
	
	public boolean isExternallyOwned ()
	{
		return isExternallyOwned;
	}
	
	public void setExternallyOwned (boolean isExternallyOwned)
	{
		this.isExternallyOwned = isExternallyOwned;
	}
	
	public String getName ()
	{
		return name;
	}
	
	public void setName (String name)
	{
		this.name = name;
	}
	
	public String getPriorityThreshold ()
	{
		return priorityThreshold;
	}
	
	public void setPriorityThreshold (String priorityThreshold)
	{
		this.priorityThreshold = priorityThreshold;
	}
	
	public SoapUserServiceProvider getUserServiceProvider ()
	{
		return userServiceProvider;
	}
	
	public void setUserServiceProvider (SoapUserServiceProvider userServiceProvider)
	{
		this.userServiceProvider = userServiceProvider;
	}

	public String getPinOrEmail ()
	{
		return pinOrEmail;
	}
	
	public void setPinOrEmail (String pinOrEmail)
	{
		this.pinOrEmail = pinOrEmail;
	}
	
}
