/*
 * Holds a health notification type with any number of extra strings describing the failure; the
 * varargs array is stored as passed, without copying, and getAmplifyingInfo returns that same
 * array.
 */
package com.mitebex.apex.component.monitor.health;

public class ServiceProviderFailure
{
	private String[] amplifyingInfo;
	private HealthNotificationType type;
	public ServiceProviderFailure(HealthNotificationType type, String... amplifyingInfo)
	{
		this.type = type;
		this.amplifyingInfo = amplifyingInfo;
	}
	public String[] getAmplifyingInfo()
	{
		return amplifyingInfo;
	}
	public void setAmplifyingInfo(String... amplifyingInfo)
	{
		this.amplifyingInfo = amplifyingInfo;
	}
	public HealthNotificationType getType()
	{
		return type;
	}
	public void setType(HealthNotificationType type)
	{
		this.type = type;
	}

}
