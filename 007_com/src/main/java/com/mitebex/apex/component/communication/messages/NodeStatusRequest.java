/*
 * Data-free bus message that is marked transient as soon as it is constructed.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

public class NodeStatusRequest extends MessageBusMessageImpl {

	public NodeStatusRequest() {
		super();
		setTransient(true);
	}
}
