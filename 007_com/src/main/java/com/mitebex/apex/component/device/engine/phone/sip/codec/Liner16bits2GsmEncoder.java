/*
 * Encodes 16-bit linear PCM into GSM with one GSM JavaEncoder. Both formats are stamped on the
 * buffers and the encoder on every convert call. The encoded bytes are then passed to the data
 * handler if one is set. open must run before convert, and close releases the encoder.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.ibm.media.codec.audio.gsm.JavaEncoder;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * Assumes Linear 16 bit audio stream to GSM
 *
 */
public class Liner16bits2GsmEncoder extends AbstractSipCodec {

	private static final String ENCODING = decode("");
	/**
	 * Shares SipConstants.LINER_16_FORMAT, the same format Gsm2MulawEncoder uses for its
	 * intermediate buffer.
	 */
	private static AudioFormat INPUT_FORMAT = SipConstants.LINER_16_FORMAT;
	/**
	 * Mono GSM at 8000 Hz with 264-bit, or 33-byte, frames.
	 */
	private static AudioFormat OUTPUT_FORMAT = new AudioFormat(ENCODING, 8000, -1, 1, -1, 0, 264, -1, AudioFormat.byteArray);

	private JavaEncoder encoder = new JavaEncoder();

	@Override
	public void open() throws ResourceUnavailableException {
		getEncoder().open();
	}

	@Override
	public void close() {
		getEncoder().close();
	}

	@Override
	public void convert(Buffer inputBuffer, Buffer outputBuffer) throws IOException {
		// Set the formats
		inputBuffer.setFormat(INPUT_FORMAT);
		outputBuffer.setFormat(OUTPUT_FORMAT);
		getEncoder().setInputFormat(INPUT_FORMAT);
		getEncoder().setOutputFormat(OUTPUT_FORMAT);
		
		// Read once so the null check and the call use the same handler.
		DataHandler dataHandler = getDataHandler();

		// Process and encode
		getEncoder().process(inputBuffer, outputBuffer);

		// Data handler
		if( dataHandler != null)
			dataHandler.onDataProcessed( (byte[])outputBuffer.getData(), outputBuffer.getOffset(), outputBuffer.getLength());
	}

	private JavaEncoder getEncoder() {
		return encoder;
	}

	// Unmasks an obfuscated string constant
	private static String decode(String value) {
		// Each character is XORed with a mask cycled by index mod 5, and the string is interned.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 96;
				break;
			case 1:
				mask = 28;
				break;
			case 2:
				mask = 32;
				break;
			case 3:
				mask = 19;
				break;
			default:
				mask = 102;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
