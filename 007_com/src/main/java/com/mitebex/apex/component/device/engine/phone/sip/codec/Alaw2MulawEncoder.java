/*
 * Converts A-law audio buffers to mu-law for the SIP codec pipeline, writing into the destination
 * buffer at its offset and then passing the converted bytes to any data handler.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

/**
 * Converts A-law audio to mu-law, sample by sample (G.711 table of
 * com.mitebex.foundation.utility.audio.Alaw2MulawEncoder).
 */
public class Alaw2MulawEncoder extends AbstractSipCodec {

	@Override
	public void open() throws ResourceUnavailableException {
		// Do nothing
	}

	@Override
	public void close() {
		// Do nothing
	}

	@Override
	public void convert(final Buffer source, final Buffer dest) throws IOException {
		dest.setFormat(SipConstants.MULAW_DEFAULT_FORMAT);
		com.mitebex.foundation.utility.audio.Alaw2MulawEncoder.convert((byte[]) source.getData(), source.getOffset(),
				source.getLength(), (byte[]) dest.getData(), dest.getOffset());
		// Each A-law byte maps to exactly one mu-law byte, so the output length equals the input
		// length.
		dest.setLength(source.getLength());
		DataHandler dataHandler = getDataHandler();
		// The handler is optional; without one the conversion still fills dest.
		if (dataHandler != null) {
			dataHandler.onDataProcessed((byte[]) dest.getData(), dest.getOffset(), dest.getLength());
		}
	}
}
