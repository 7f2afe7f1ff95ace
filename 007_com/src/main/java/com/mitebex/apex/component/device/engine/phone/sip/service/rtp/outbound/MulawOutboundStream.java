/*
 * Mu-law outbound stream, differing from the GSM one only in its values: AbstractOutboundStream
 * gets a packet length of 160 and the mu-law default format.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import javax.media.format.AudioFormat;

/**
 * MuLaw audio outbound stream.
 */
public class MulawOutboundStream extends AbstractOutboundStream {

	private final static int PACK_LEN = 160;
	private AudioFormat defaultFormat = SipConstants.MULAW_DEFAULT_FORMAT;

	@Override
	protected int getPacketLength() {
		return PACK_LEN;
	}

	@Override
	public AudioFormat getDefaultFormat() {
		return this.defaultFormat;
	}
}
