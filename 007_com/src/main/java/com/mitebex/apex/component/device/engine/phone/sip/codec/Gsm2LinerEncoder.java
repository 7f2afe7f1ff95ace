package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.ibm.media.codec.audio.PCMToPCM;
import com.ibm.media.codec.audio.gsm.JavaDecoder;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * This class is used to decode an individual packet of GSM audio to
 * 8 bit linear audio at a sample rate of 8khz.
 */

public class Gsm2LinerEncoder extends AbstractSipCodec {

	private static final String OUTPUT_ENCODING = decode("");
	private static final String ENCODING = decode("");

	// Input Format
	private static AudioFormat INPUT_FORMAT = new AudioFormat(ENCODING, 8000, -1, 1, -1, -1, 264, -1, AudioFormat.byteArray);

	// Buffer length and intermediate format
	private static int BUFFER_LENGTH = 2048;
	private AudioFormat INTERMEDIATE_FORMAT = new AudioFormat(OUTPUT_ENCODING, 8000, 16, 1, 0, -1, 16, -1, AudioFormat.byteArray);

	// Change of Endian and from 16 bits to 8 bits on the way out.
	private AudioFormat OUTPUT_FORMAT_IN = new AudioFormat(OUTPUT_ENCODING, -1, 16, 1, -1, -1, -1, -1, AudioFormat.byteArray);
	private AudioFormat OUTPUT_FORMAT = new AudioFormat(OUTPUT_ENCODING, -1, 8, 1, -1, 0, -1, -1, AudioFormat.byteArray);
	private AudioFormat OUTPUT_FORMAT_SET = new AudioFormat(OUTPUT_ENCODING, 8000, 8, 1, -1, 0, -1, -1, AudioFormat.byteArray);

	private JavaDecoder decoder = new JavaDecoder();
	private PCMToPCM pcmCodec = new PCMToPCM();
	private Buffer intermediateBuffer = new Buffer();

	public Gsm2LinerEncoder() {
		// Prepare a buffer for the decoder
		intermediateBuffer.setData(new byte[BUFFER_LENGTH]);
		intermediateBuffer.setFormat(INTERMEDIATE_FORMAT);
		intermediateBuffer.setOffset(0);
		intermediateBuffer.setLength(0);
	}

	@Override
	public void open() throws ResourceUnavailableException {
		getDecoder().open();
		getPcmCodec().open();
	}

	@Override
	public void close() {
		getDecoder().close();
		getPcmCodec().close();
	}

	@Override
	public void convert(Buffer inputBuffer, Buffer outputBuffer) throws IOException {
		intermediateBuffer.setOffset(0);
		intermediateBuffer.setLength(0);
		// Grow the intermediate buffer if needed
		if( ((byte[])intermediateBuffer.getData()).length < inputBuffer.getLength() * 2 ) {
			intermediateBuffer.setData(new byte[ inputBuffer.getLength() * 2 ]);
		}
		
		// Set proper formats
		inputBuffer.setFormat(INPUT_FORMAT);
		getDecoder().setInputFormat(INPUT_FORMAT);
		getDecoder().setOutputFormat(INTERMEDIATE_FORMAT);
		
		// 16 bit decode
		getDecoder().process(inputBuffer, intermediateBuffer);

		getPcmCodec().setInputFormat(OUTPUT_FORMAT_IN);
		getPcmCodec().setOutputFormat(OUTPUT_FORMAT);
		
		// Changes in endian and from 16 bits to 8 bits
		getPcmCodec().process(intermediateBuffer, outputBuffer);
		outputBuffer.setFormat(OUTPUT_FORMAT_SET);
		
		// Let the data handler deal with it
		if( getDataHandler() != null) {
			getDataHandler().onDataProcessed( (byte[])outputBuffer.getData(), outputBuffer.getOffset(), outputBuffer.getLength());
		}
	}

	private JavaDecoder getDecoder() {
		return decoder;
	}

	private PCMToPCM getPcmCodec() {
		return pcmCodec;
	}

	// Unmasks an obfuscated string constant
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 54;
				break;
			case 1:
				mask = 68;
				break;
			case 2:
				mask = 105;
				break;
			case 3:
				mask = 36;
				break;
			default:
				mask = 64;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
