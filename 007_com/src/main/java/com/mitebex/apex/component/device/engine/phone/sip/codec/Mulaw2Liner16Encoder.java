/*
 * Decodes 8-bit audio buffers into 16-bit mono linear samples at 8000 Hz through a per-instance
 * JMF JavaDecoder from the ulaw codec package, then hands the output to any registered data
 * handler.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.ibm.media.codec.audio.ulaw.JavaDecoder;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

public class Mulaw2Liner16Encoder extends AbstractSipCodec {
	/**
	 * Static initializers run in textual order, so STRINGS is filled before the static block below
	 * reads STRINGS[1].
	 */
	private static final String[] STRINGS = { decode(""), decode("") };
	private static AudioFormat INPUT_FORMAT;
	/**
	 * Mono, little-endian (0), signed (1), with a 16-bit frame.
	 */
	private AudioFormat OUTPUT_FORMAT = new AudioFormat(STRINGS[0], 8000.0, 16, 1, 0, 1, 16,
			AudioFormat.NOT_SPECIFIED, AudioFormat.byteArray);
	private JavaDecoder decoder = new JavaDecoder();
	@Override
	public void close() {
		getDecoder().close();
	}

	@Override
	public void open() throws ResourceUnavailableException {
		getDecoder().open();
		
	}

	@Override
	public void convert(Buffer source, Buffer dest) throws IOException{
		// The decoder's formats are set again on every call, before process writes into dest.
		source.setFormat(INPUT_FORMAT);
		getDecoder().setInputFormat(INPUT_FORMAT);
		getDecoder().setOutputFormat(OUTPUT_FORMAT);
		getDecoder().process(source, dest);
		dest.setFormat(OUTPUT_FORMAT);
		DataHandler dataHandler = getDataHandler();
		if (dataHandler != null) {
			dataHandler.onDataProcessed((byte[]) dest.getData(),
					dest.getOffset(), dest.getLength());
		}

	}

	private JavaDecoder getDecoder() {
		return decoder;
	}

	/* Restores a string kept in scrambled form. */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		// Each char is XORed with a key picked by index modulo 5, so the keys repeat every five
		// characters.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 40;
				break;
			case 1:
				key = 121;
				break;
			case 2:
				key = 32;
				break;
			case 3:
				key = 75;
				break;
			default:
				key = 116;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// Unsigned (0) 8-bit mono; byte order is left unspecified because each sample is one byte.
		INPUT_FORMAT = new AudioFormat(STRINGS[1], 8000.0, 8, 1, AudioFormat.NOT_SPECIFIED, 0, 8,
				AudioFormat.NOT_SPECIFIED, AudioFormat.byteArray);
	}
}
