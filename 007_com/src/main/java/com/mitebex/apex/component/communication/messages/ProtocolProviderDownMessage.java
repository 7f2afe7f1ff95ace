/*
 * Health message reporting a protocol provider as down. Its amplifying info is the component
 * type's formatted name followed by the free-text message given at construction.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.monitor.health.HealthNotificationType;

public class ProtocolProviderDownMessage extends SystemHealthMessage {
	private String message;
	private ComponentType type;
	
	public ProtocolProviderDownMessage(ComponentType type, String message) {
		super(HealthNotificationType.PROTOCOL_PROVIDER_DOWN);

		this.message = message;
		this.type = type;
	}

	@Override
	public String[] getAmplifyingInfo() {
		return new String[] { type.getFormattedName(), message };
	}
}
