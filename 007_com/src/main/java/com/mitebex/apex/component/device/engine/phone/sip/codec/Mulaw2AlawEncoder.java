/*
 * Re-encodes mu-law bytes as A-law: ulaw2linear decodes each byte to a 16 bit linear sample, and
 * linear2alaw encodes that sample. One output byte is written per input byte, starting at each
 * buffer's offset. Only the destination format is set, and open and close do nothing.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

/**
 * Converts mu-law audio to A-law, sample by sample (G.711: mu-law to 16 bit linear to A-law).
 */
public class Mulaw2AlawEncoder extends AbstractSipCodec {

	private static final int BIAS = 0x84;
	/* Ends of the A-law segments, for 13 bit magnitudes. */
	private static final short seg_aend[] = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };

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
		dest.setFormat(SipConstants.ALAW_DEFAULT_FORMAT);
		byte data[] = (byte[]) source.getData();
		byte result[] = (byte[]) dest.getData();
		int inIndex = source.getOffset();
		int outIndex = dest.getOffset();
		for (int len = source.getLength(); len > 0; len--) {
			result[outIndex++] = linear2alaw(ulaw2linear(data[inIndex++]));
		}
		dest.setLength(source.getLength());
		DataHandler dataHandler = getDataHandler();
		if (dataHandler != null) {
			dataHandler.onDataProcessed((byte[]) dest.getData(), dest.getOffset(), dest.getLength());
		}
	}

	/* Decodes one mu-law byte to a 16 bit linear sample. */
	private static int ulaw2linear(byte ulawByte) {
		// mu-law bytes are stored inverted. Example: 0xFF inverts to 0, t = 132 << 0 = 132, and
		// the sign bit is clear, so the result is 132 - 132 = 0.
		int ulaw = ~ulawByte & 0xFF;
		int t = (((ulaw & 0x0F) << 3) + BIAS) << ((ulaw & 0x70) >> 4);
		return ((ulaw & 0x80) != 0) ? (BIAS - t) : (t - BIAS);
	}

	/* Encodes a 16 bit linear sample as A-law. */
	private static byte linear2alaw(int pcm) {
		int mask;
		pcm = pcm >> 3;
		if (pcm >= 0) {
			mask = 0xD5; /* sign (7th) bit = 1 */
		} else {
			mask = 0x55; /* sign bit = 0 */
			// A-law stores a negative value as its magnitude minus one. Example: a sample of 0
			// takes mask 0xD5, lies in segment 0 with step 0, and so encodes as 0xD5.
			pcm = -pcm - 1;
		}
		int seg = 0;
		while (seg < 8 && pcm > seg_aend[seg]) {
			seg++;
		}
		if (seg >= 8) { /* out of range, return maximum value. */
			return (byte) (0x7F ^ mask);
		}
		int aval = seg << 4;
		aval |= (seg < 2) ? ((pcm >> 1) & 0x0F) : ((pcm >> seg) & 0x0F);
		return (byte) (aval ^ mask);
	}
}
