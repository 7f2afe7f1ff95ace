/*
 * Phone task for outbound PSTN calls that only supplies a new PstnOutboundTransport whenever the
 * base class asks for one.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.component.device.engine.phone.AbstractPhoneTask;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneTransport;

public class PstnOutboundTask extends AbstractPhoneTask {
	@Override
	protected AbstractPhoneTransport createPhoneEngineTransport() {
		return new PstnOutboundTransport();
	}
}
