/*
 * Chains two JMF codecs: the mu-law JavaDecoder turns the input into 16 bit linear PCM in a reused
 * intermediate buffer, and the GSM JavaEncoder packs that into the output buffer. Each convert
 * resets the intermediate buffer, grows it when needed, sets all four formats, runs both steps and
 * passes the output to the data handler, if there is one. open and close must bracket the calls,
 * since they open and close both codecs.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.ibm.media.codec.audio.gsm.JavaEncoder;
import com.ibm.media.codec.audio.ulaw.JavaDecoder;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * This is really a combination Decoder/Encoder.
 * It first decodes Mulaw to linear16bit then it encodes
 * the same data to GSM.
 */
public class Mulaw2GsmEncoder extends AbstractSipCodec {

	/**
	 * 3200 bytes hold the 16 bit form of 1600 mu-law bytes, which is 200 ms at 8 kHz; larger
	 * inputs get a new array.
	 */
	private static int BUFFER_LENGTH = 3200;
	private static AudioFormat INPUT_FORMAT = new AudioFormat(AudioFormat.ULAW, 8000, 8, 1, -1, 0, 8, -1, AudioFormat.byteArray);
	private static AudioFormat INTERMEDIATE_FORMAT = SipConstants.LINER_16_FORMAT;
	/**
	 * A frame of 264 bits is the 33 byte GSM 06.10 frame of 160 samples.
	 */
	private static AudioFormat OUTPUT_FORMAT = new AudioFormat(AudioFormat.GSM, 8000, -1, 1, -1, 0, 264, -1, AudioFormat.byteArray);

	private JavaDecoder decoder = new JavaDecoder();
	private JavaEncoder encoder = new JavaEncoder();
	private Buffer intermediateBuffer = new Buffer();

	public Mulaw2GsmEncoder() {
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
		// Each mu-law byte decodes to two bytes, so the intermediate array must be at least twice
		// the input length.
		if (inputBuffer.getLength() * 2 > ((byte[]) intermediateBuffer.getData()).length) {
			intermediateBuffer.setData(new byte[inputBuffer.getLength() * 2]);
		}

		// Set formats
		inputBuffer.setFormat(INPUT_FORMAT);
		outputBuffer.setFormat(OUTPUT_FORMAT);
		getDecoder().setInputFormat(INPUT_FORMAT);
		getDecoder().setOutputFormat(INTERMEDIATE_FORMAT);
		getEncoder().setInputFormat(INTERMEDIATE_FORMAT);
		getEncoder().setOutputFormat(OUTPUT_FORMAT);

		// Do the encoding
		getDecoder().process(inputBuffer, intermediateBuffer);
		getEncoder().process(intermediateBuffer, outputBuffer);

		DataHandler dataHandler = getDataHandler();
		if (dataHandler != null) {
			dataHandler.onDataProcessed((byte[]) outputBuffer.getData(), outputBuffer.getOffset(), outputBuffer.getLength());
		}
	}

	private JavaDecoder getDecoder() {
		return decoder;
	}

	private JavaEncoder getEncoder() {
		return encoder;
	}
}
