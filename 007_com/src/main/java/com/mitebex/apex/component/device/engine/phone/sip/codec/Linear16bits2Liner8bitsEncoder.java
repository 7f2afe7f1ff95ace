/*
 * Turns 16-bit linear PCM into 8-bit linear PCM with a single PCMToPCM codec. The codec's formats
 * are set again on every convert call, before processing. open and close only forward to that
 * codec. Each result is passed to the data handler if one is set.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.ibm.media.codec.audio.PCMToPCM;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * Takes a 16bit Linear Audio stream and turns it into 8 bit Linear Audio stream.
 *
 */
public class Linear16bits2Liner8bitsEncoder extends AbstractSipCodec {

	private static final String ENCODING = decode("");

	// Input and output formats
	private AudioFormat INPUT_FORMAT = new AudioFormat(ENCODING, 8000, 16, 1, 0, 1, 16, -1, AudioFormat.byteArray);
	/**
	 * Carries the 8000 Hz rate that OUTPUT_FORMAT leaves unspecified (-1). The codec is given the
	 * looser format, and this one is put on the output buffer afterwards.
	 */
	private AudioFormat OUTPUT_FORMAT_SET = new AudioFormat(ENCODING, 8000, 8, 1, -1, 0, -1, -1, AudioFormat.byteArray);
	private AudioFormat OUTPUT_FORMAT = new AudioFormat(ENCODING, -1, 8, 1, -1, 0, -1, -1, AudioFormat.byteArray);

	// Aggregate codec 
	private PCMToPCM pcmCodec = new PCMToPCM();
	
	@Override
	public void open() throws ResourceUnavailableException {
		getPcmCodec().open();
	}
	
	@Override
	public void close() {
		getPcmCodec().close();
	}
	
	@Override
	public void convert(Buffer inputBuffer, Buffer outputBuffer) throws IOException {
		// Set formats
		inputBuffer.setFormat(INPUT_FORMAT);
		// The input is mono, signed, little-endian 16-bit at 8000 Hz.
		getPcmCodec().setInputFormat(INPUT_FORMAT);
		getPcmCodec().setOutputFormat(OUTPUT_FORMAT);
		
		// Process
		getPcmCodec().process(inputBuffer, outputBuffer);
		// Replaces whatever format the output buffer holds with one that states the sample rate.
		outputBuffer.setFormat(OUTPUT_FORMAT_SET);
		
		// Let the listener deal with new data
		if( getDataHandler() != null )
			getDataHandler().onDataProcessed( (byte[])outputBuffer.getData(), outputBuffer.getOffset(), outputBuffer.getLength());
	}

	private PCMToPCM getPcmCodec() {
		return pcmCodec;
	}

	// Unmasks an obfuscated string constant
	private static String decode(String value) {
		// XORs each character with one of five masks chosen by index mod 5, then interns the
		// result.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 104;
				break;
			case 1:
				mask = 98;
				break;
			case 2:
				mask = 104;
				break;
			case 3:
				mask = 58;
				break;
			default:
				mask = 22;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
}
