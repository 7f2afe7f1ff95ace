/*
 * Encodes 8 bit linear samples as mu-law one byte at a time. Each sample is centred to a signed
 * value, shifted up to 16 bits and passed to linear2ulaw, which picks the segment and the 4 bit
 * step and inverts the bits. open and close do nothing, and the output length always equals the
 * input length.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * Encodes 8 bit linear audio as mu-law (G.711).
 */
public class Liner8bits2MulawEncoder extends AbstractSipCodec {
	private static AudioFormat INPUT_FORMAT = SipConstants.LINER_8_FORMAT;
	private static AudioFormat OUTPUT_FORMAT = SipConstants.MULAW_DEFAULT_FORMAT;

	private static final int CLIP = 8159;
	/* Ends of the mu-law segments, for biased 14 bit magnitudes. */
	private static final short seg_uend[] = { 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF };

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
		source.setFormat(INPUT_FORMAT);
		dest.setFormat(OUTPUT_FORMAT);
		byte data[] = (byte[]) source.getData();
		byte result[] = (byte[]) dest.getData();
		boolean signed = INPUT_FORMAT.getSigned() == AudioFormat.SIGNED;
		int inIndex = source.getOffset();
		int outIndex = dest.getOffset();
		for (int len = source.getLength(); len > 0; len--) {
			// LINER_8_FORMAT is unsigned, so 0x80 becomes 0 and 0xFF becomes 127; the shift by 8
			// moves that into the 16 bit range, so 127 becomes 32512.
			int sample = signed ? data[inIndex++] : (data[inIndex++] & 0xFF) - 0x80;
			result[outIndex++] = linear2ulaw(sample << 8);
		}
		dest.setLength(source.getLength());
		DataHandler dataHandler = getDataHandler();
		if (dataHandler != null) {
			dataHandler.onDataProcessed((byte[]) dest.getData(), dest.getOffset(), dest.getLength());
		}
	}

	/* Encodes a 16 bit linear sample as mu-law. */
	private static byte linear2ulaw(int pcm) {
		int mask;
		pcm = pcm >> 2;
		if (pcm < 0) {
			pcm = -pcm;
			mask = 0x7F;
		} else {
			mask = 0xFF;
		}
		if (pcm > CLIP) {
			pcm = CLIP;
		}
		// Adds the mu-law bias of 132 scaled to 14 bits (33). Example: a sample of 0 becomes 33,
		// which lies in segment 0 with step (33 >> 1) & 15 = 0, so uval is 0 and the result is
		// 0xFF.
		pcm += (0x84 >> 2);
		int seg = 0;
		while (seg < 8 && pcm > seg_uend[seg]) {
			seg++;
		}
		if (seg >= 8) { /* out of range, return maximum value. */
			return (byte) (0x7F ^ mask);
		}
		int uval = (seg << 4) | ((pcm >> (seg + 1)) & 0x0F);
		return (byte) (uval ^ mask);
	}
}
