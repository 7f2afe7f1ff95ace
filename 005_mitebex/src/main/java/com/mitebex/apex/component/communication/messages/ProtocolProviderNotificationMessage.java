/*
 * Bus message that names a protocol provider by id and is flagged transient as soon as it is
 * constructed.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

public class ProtocolProviderNotificationMessage extends MessageBusMessageImpl {

	private long protocolProviderId;

	public ProtocolProviderNotificationMessage(long id) {
		// The transient flag is set before the id is stored, so every instance from this
		// constructor carries it.
		this.setTransient(true);
		protocolProviderId = id;
	}

	public long getProtocolProviderId() {
		return protocolProviderId;
	}

	public void setProtocolProviderId(long protocolProviderId) {
		this.protocolProviderId = protocolProviderId;
	}
}
