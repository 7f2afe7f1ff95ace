/*
 * Outbound task for UCP over sockets: it supplies a UcpSocketTransport as the transport for the
 * UCP outbound logic inherited from its parent class.
 */
package com.mitebex.apex.component.device.engine.ucp.sucp;

import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.ucp.AbstractUcpOutboundTask;

public class UcpSocketOutboundTask extends AbstractUcpOutboundTask {

	@Override
	public EngineTransport createEngineTransport() {
		return new UcpSocketTransport();
	}
}
