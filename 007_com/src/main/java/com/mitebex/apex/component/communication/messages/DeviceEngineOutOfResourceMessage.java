/*
 * A message-bus message that only holds a DeviceEnginePayloadMessage reference. The reference is
 * set by the constructor or the setter and returned unchanged by the getter, and the class adds no
 * routing of its own.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

public class DeviceEngineOutOfResourceMessage extends MessageBusMessageImpl
{

	private DeviceEnginePayloadMessage deviceEnginePayloadMessage;

	public DeviceEngineOutOfResourceMessage(DeviceEnginePayloadMessage deviceEnginePayloadMessage)
	{
		setDeviceEnginePayloadMessage(deviceEnginePayloadMessage);
	}

	public DeviceEnginePayloadMessage getDeviceEnginePayloadMessage()
	{
		return deviceEnginePayloadMessage;
	}

	public void setDeviceEnginePayloadMessage(DeviceEnginePayloadMessage deviceEnginePayloadMessage)
	{
		this.deviceEnginePayloadMessage = deviceEnginePayloadMessage;
	}
}
