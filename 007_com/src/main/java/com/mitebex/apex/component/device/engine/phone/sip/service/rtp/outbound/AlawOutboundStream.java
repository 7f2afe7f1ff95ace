/*
 * A-law outbound stream that hands out audio in packets of at most 160 bytes, using the shared
 * SipConstants.ALAW_DEFAULT_FORMAT.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import javax.media.format.AudioFormat;

public class AlawOutboundStream extends AbstractOutboundStream {

	/**
	 * Upper size of each slice that read hands over; longer chunks are split across several reads.
	 */
	private static final int PACK_LEN = 160;

	@Override
	protected int getPacketLength() {
		return PACK_LEN;
	}

	@Override
	public AudioFormat getDefaultFormat() {
		return defaultFormat;
	}

	private AudioFormat defaultFormat = SipConstants.ALAW_DEFAULT_FORMAT;
}
