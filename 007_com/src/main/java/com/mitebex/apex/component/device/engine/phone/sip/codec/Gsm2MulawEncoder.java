/*
 * Converts a packet of GSM audio to 8-bit mu-law in two stages. The GSM JavaDecoder writes 16-bit
 * linear samples into an intermediate buffer, and the mu-law JavaEncoder then reads that buffer
 * into the caller's output buffer. open must run before convert, and close releases both codecs.
 * The intermediate buffer is an instance field reused by every call to convert.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.ibm.media.codec.audio.gsm.JavaDecoder;
import com.ibm.media.codec.audio.ulaw.JavaEncoder;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * This is really a combination Encoder/Decoder.
 * It first decodes GSM to linear16bit then it encodes
 * the same data to Mulaw.
 *
 */
public class Gsm2MulawEncoder extends AbstractSipCodec {

	private static final String OUTPUT_ENCODING = decode("");
	private static final String INPUT_ENCODING = decode("");

	/**
	 * Starting capacity in bytes of the intermediate buffer; convert replaces the array with a
	 * larger one when a packet needs more.
	 */
	private static int BUFFER_LENGTH = 3200;
	/**
	 * Mono GSM at 8000 Hz with 264-bit frames, which is 33 bytes per frame.
	 */
	private static AudioFormat INPUT_FORMAT = new AudioFormat(INPUT_ENCODING, 8000, -1, 1, -1, -1, 264, -1, AudioFormat.byteArray);
	private static AudioFormat INTERMEDIATE_FORMAT = SipConstants.LINER_16_FORMAT;
	/**
	 * Mono, 8-bit, unsigned, 8000 Hz, with byte order left unspecified.
	 */
	private static AudioFormat OUTPUT_FORMAT = new AudioFormat(OUTPUT_ENCODING, 8000, 8, 1, -1, 0, 8, -1, AudioFormat.byteArray);

	private JavaEncoder encoder = new JavaEncoder();
	private JavaDecoder decoder = new JavaDecoder();
	private Buffer intermediateBuffer = new Buffer();

	public Gsm2MulawEncoder() {
		intermediateBuffer.setData(new byte[BUFFER_LENGTH]);
		intermediateBuffer.setFormat(INTERMEDIATE_FORMAT);
		intermediateBuffer.setOffset(0);
		intermediateBuffer.setLength(0);
	}

	@Override
	public void open() throws ResourceUnavailableException {
		getDecoder().open();
		getEncoder().open();
	}

	@Override
	public void close() {
		getDecoder().close();
		getEncoder().close();
	}

	@Override
	public void convert(Buffer inputBuffer, Buffer outputBuffer) throws IOException {
		intermediateBuffer.setOffset(0);
		intermediateBuffer.setLength(0);
		// Each 33-byte GSM frame decodes to 160 16-bit samples, which is 320 bytes. Reserving ten
		// times the input covers this: 33 bytes needs 330 bytes, which is at least 320. The array
		// only grows for inputs over 320 bytes.
		if( inputBuffer.getLength() * 10 > ((byte[])intermediateBuffer.getData()).length ) {
			intermediateBuffer.setData(new byte[ inputBuffer.getLength() * 10 ]);
		}

		// Set formats
		inputBuffer.setFormat(INPUT_FORMAT);
		outputBuffer.setFormat(OUTPUT_FORMAT);
		getDecoder().setInputFormat(INPUT_FORMAT);
		getDecoder().setOutputFormat(INTERMEDIATE_FORMAT);

		getEncoder().setInputFormat(INTERMEDIATE_FORMAT);
		getEncoder().setOutputFormat(OUTPUT_FORMAT);

		// The handler is read once, before processing, so the same reference is checked and then
		// called.
		DataHandler dataHandler = getDataHandler();

		// Do the encoding
		getDecoder().process(inputBuffer, intermediateBuffer);
		// The encoder reads the intermediate buffer using the length that the decoder just set on
		// it.
		getEncoder().process(intermediateBuffer, outputBuffer);

		// Let the other side know
		if( dataHandler != null)
			dataHandler.onDataProcessed( (byte[])outputBuffer.getData(), outputBuffer.getOffset(), outputBuffer.getLength());
	}

	private JavaDecoder getDecoder() {
		return decoder;
	}

	private JavaEncoder getEncoder() {
		return encoder;
	}

	// Unmasks an obfuscated string constant
	private static String decode(String value) {
		// XORs each character with one of five masks picked by index mod 5. Applying the same
		// masks again restores the input, and the result is interned.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 121;
				break;
			case 1:
				mask = 4;
				break;
			case 2:
				mask = 102;
				break;
			case 3:
				mask = 106;
				break;
			default:
				mask = 97;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
