/*
 * Wraps a DeviceEnginePayloadMessage whose delivery failed.
 * DeviceEnginePayloadMessage.deliveryFailed builds one with itself as the payload, so receivers
 * reach the original job and routing properties.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

/**
 * Message we send out to indicate that a delivery attempt has failed.
 *
 */
public class DeviceEnginePayloadDeliveryFailureMessage extends MessageBusMessageImpl {
	/**
	 * This is the same instance that failed, not a copy.
	 */
	private DeviceEnginePayloadMessage deviceEnginePayloadMessage;

	public DeviceEnginePayloadDeliveryFailureMessage(final DeviceEnginePayloadMessage deviceEnginePayloadMessage) {
		setDeviceEnginePayloadMessage(deviceEnginePayloadMessage);
	}

	public DeviceEnginePayloadMessage getDeviceEnginePayloadMessage() {
		return deviceEnginePayloadMessage;
	}

	public void setDeviceEnginePayloadMessage(final DeviceEnginePayloadMessage deviceEnginePayloadMessage) {
		this.deviceEnginePayloadMessage = deviceEnginePayloadMessage;
	}
}
