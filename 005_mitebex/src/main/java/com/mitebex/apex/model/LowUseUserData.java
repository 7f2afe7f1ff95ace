/*
 * Holds one row of usage figures: organization and person ids, a device type, a month and year,
 * and notification and reply counts, all set and read through plain accessors.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.devices.DeviceType;

public class LowUseUserData extends TelviRoModelObject
{

	private long orgId;
	private long personId; 
	private DeviceType deviceType;
	
	/**
	 * Month and year are stored as given; no setter checks the range of any value.
	 */
	private int month;
	private int year;
	
	/**
	 * Counts are long, so they can exceed the int range without overflowing.
	 */
	private long notificationCount;
	private long replyCount;
	
	public long getOrgId()
	{
		return orgId;
	}
	public void setOrgId(long orgId)
	{
		this.orgId = orgId;
	}
	public long getPersonId()
	{
		return personId;
	}
	public void setPersonId(long personId)
	{
		this.personId = personId;
	}
	public int getMonth()
	{
		return month;
	}
	public void setMonth(int month)
	{
		this.month = month;
	}
	public int getYear()
	{
		return year;
	}
	public void setYear(int year)
	{
		this.year = year;
	}
	public long getNotificationCount()
	{
		return notificationCount;
	}
	public void setNotificationCount(long notificationCount)
	{
		this.notificationCount = notificationCount;
	}
	public long getReplyCount()
	{
		return replyCount;
	}
	public void setReplyCount(long replyCount)
	{
		this.replyCount = replyCount;
	}
	public DeviceType getDeviceType()
	{
		return deviceType;
	}
	public void setDeviceType(DeviceType deviceType)
	{
		this.deviceType = deviceType;
	}
	
}
