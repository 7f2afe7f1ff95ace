/*
 * Outbound PSTN transport: connect takes the LineWrapper stored on the resource under
 * PHONE_LINE_WRAPPER_OBJ as the phone call service, and disconnect clears it to null, the same
 * wiring the inbound transport uses.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.phone.AbstractOutboundPhoneTransport;

public class PstnOutboundTransport extends AbstractOutboundPhoneTransport {

	@Override
	public void connect() throws TransportRecoverableException {
		setPhoneCallService((LineWrapper) getResource().getSetting(
				PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString()));
	}

	@Override
	public void disconnect() {
		setPhoneCallService(null);
	}
}
