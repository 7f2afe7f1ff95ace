package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

public class Liner8bits2AlawEncoder extends AbstractSipCodec {
	private static AudioFormat INPUT_FORMAT = SipConstants.LINER_8_FORMAT;
	private static AudioFormat OUTPUT_FORMAT = SipConstants.ALAW_DEFAULT_FORMAT;

	private static final byte QUANT_MASK = (byte) 0xf; /* Quantization field mask. */
	private static final byte SEG_SHIFT = (byte) 0x4; /*
													 * Left shift for segment
													 * number.
													 */
	private static final short seg_end[] = { 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF };

	@Override
	public void close() {
		// Do nothing
	}

	@Override
	public void open() throws ResourceUnavailableException {
		// Do nothing
	}

	@Override
	public void convert(final Buffer source, final Buffer dest) throws IOException {
		source.setFormat(INPUT_FORMAT);
		dest.setFormat(OUTPUT_FORMAT);
		byte data[] = (byte[]) source.getData();
		byte result[] = (byte[]) dest.getData();
		pcm2Alaw(data, source.getOffset(), result, dest.getOffset(),
				source.getLength(), INPUT_FORMAT.getSigned() == 1);
		dest.setLength(source.getLength());
		DataHandler dataHandler = getDataHandler();
		if (dataHandler != null) {
			dataHandler.onDataProcessed((byte[]) dest.getData(),
					dest.getOffset(), dest.getLength());
		}
	}

	private void pcm2Alaw(final byte input[], final int inOffset,
			final byte res[], final int outOffset, final int size,
			final boolean signed) {
		int len, sample;
		len = size;
		int outIndex = outOffset;
		int inIndex = inOffset;
		if (signed) {
			while (len > 0) {
				res[outIndex++] = linear2alaw((short) (input[inIndex++] << 8));
				len--;
			}
		} else {
			while (len > 0) {
				sample = input[inIndex++] + 0x80;
				res[outIndex++] = linear2alaw((short) (sample << 8));
				len--;
			}
		}
	}

	/*
	 * linear2alaw() - Convert a 16-bit linear PCM value to 8-bit A-law
	 * 
	 * linear2alaw() accepts an 16-bit integer and encodes it as A-law data.
	 * 
	 * Linear Input Code Compressed Code ------------------------ ---------------
	 * 0000000wxyza abcd 000wxyza 0000001wxyza abcd 001wxyza 000001wxyzab abcd
	 * 010wxyza 00001wxyzabc abcd 011wxyza 0001wxyzabcd abcd 100wxyza
	 * 001wxyzabcde abcd 101wxyza 01wxyzabcdef abcd 110wxyza 1wxyzabcdefg abcd
	 * 111wxyza
	 */
	private static byte linear2alaw(short pcm_val) /* 2's complement (16-bit range) */
	{
		int mask;
		int seg = 8;
		byte aval;
		if (pcm_val >= 0) {
			mask = 0xD5; /* sign (7th) bit = 1 */
		} else {
			mask = 0x55; /* sign bit = 0 */
			pcm_val = (short) (-pcm_val - 8);
		}
		/* Convert the scaled magnitude to segment number. */
		for (int i = 0; i < 8; i++) {
			if (pcm_val <= seg_end[i]) {
				seg = i;
				break;
			}
		}
		/* Combine the sign, segment, and quantization bits. */
		if (seg >= 8) /* out of range, return maximum value. */
		{
			return (byte) ((0x7F ^ mask) & 0xFF);
		} else {
			aval = (byte) (seg << SEG_SHIFT);
			if (seg < 2) {
				aval |= (pcm_val >> 4) & QUANT_MASK;
			} else {
				aval |= (pcm_val >> (seg + 3)) & QUANT_MASK;
			}
			return (byte) ((aval ^ mask) & 0xFF);
		}
	}
}
