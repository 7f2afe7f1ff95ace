package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

/**
 * Message we send out when MessageBus posts DeviceEngine Payload Message, however none of the DE instances on the cluster is able to process the message.
 *
 */
@Deprecated
public class DeliveryFailedDue2ZeroScoreMessage extends MessageBusMessageImpl
{
	private DeviceEnginePayloadMessage deviceEnginePayloadMessage;

	public DeliveryFailedDue2ZeroScoreMessage(final DeviceEnginePayloadMessage deviceEnginePayloadMessage)
	{
		setDeviceEnginePayloadMessage(deviceEnginePayloadMessage);
	}

	public DeviceEnginePayloadMessage getDeviceEnginePayloadMessage()
	{
		return deviceEnginePayloadMessage;
	}

	public void setDeviceEnginePayloadMessage(final DeviceEnginePayloadMessage deviceEnginePayloadMessage)
	{
		this.deviceEnginePayloadMessage = deviceEnginePayloadMessage;
	}
}
