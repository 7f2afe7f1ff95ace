/*
 * GSM outbound stream that gives AbstractOutboundStream a fixed packet length of 33 and the GSM
 * default format from SipConstants.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import javax.media.format.AudioFormat;

public class GsmOutboundStream extends AbstractOutboundStream {

	private final static int PACK_LEN = 33;
	private AudioFormat defaultFormat = SipConstants.GSM_DEFAULT_FORMAT;

	@Override
	protected int getPacketLength() {
		return PACK_LEN;
	}

	@Override
	public AudioFormat getDefaultFormat() {
		return this.defaultFormat;
	}
}
