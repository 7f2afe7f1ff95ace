/*
 * Converts a buffer of A-law samples to unsigned 8 bit linear PCM in two JMF codec steps. The
 * A-law JavaDecoder writes 16 bit signed little-endian samples into a reused intermediate buffer,
 * and PCMToPCM then narrows them to 8 bits into the caller's output buffer. open and close must
 * bracket use, since they open and close both codecs. Each convert resets the intermediate buffer
 * and enlarges it if needed, sets the formats, and passes the output bytes to the data handler, if
 * one is set.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.ibm.media.codec.audio.PCMToPCM;
import com.ibm.media.codec.audio.alaw.JavaDecoder;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * Decodes A-law audio to 8 bit linear audio at 8 kHz (A-law to linear 16 bit, then 16 to 8 bit).
 */
public class Alaw2LinerEncoder extends AbstractSipCodec {
	/**
	 * Starting size of the intermediate buffer: 2048 bytes hold 1024 16 bit samples, and convert
	 * allocates more for larger inputs.
	 */
	private static int BUFFER_LENGTH = 2048;
	private AudioFormat INTERMEDIATE_FORMAT = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED, 16, Format.NOT_SPECIFIED, Format.byteArray);
	private static AudioFormat INPUT_FORMAT = new AudioFormat(AudioFormat.ALAW, 8000D, 8, 1, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, 8, Format.NOT_SPECIFIED, Format.byteArray);
	private AudioFormat OUTPUT_FORMAT_IN = new AudioFormat(AudioFormat.LINEAR, Format.NOT_SPECIFIED, 16, 1, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.byteArray);
	private AudioFormat OUTPUT_FORMAT = new AudioFormat(AudioFormat.LINEAR, Format.NOT_SPECIFIED, 8, 1, Format.NOT_SPECIFIED, AudioFormat.UNSIGNED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.byteArray);
	private AudioFormat OUTPUT_FORMAT_SET = new AudioFormat(AudioFormat.LINEAR, 8000f, 8, 1, Format.NOT_SPECIFIED, AudioFormat.UNSIGNED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.byteArray);

	private JavaDecoder decoder = new JavaDecoder();
	private PCMToPCM pcmCodec = new PCMToPCM();

	private Buffer intermediateBuffer = new Buffer();

	public Alaw2LinerEncoder() {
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
		// Each A-law byte becomes two bytes of 16 bit PCM, so the buffer needs twice the input
		// length; 1600 input bytes need 3200, more than the 2048 default, so a new array is made.
		if (((byte[]) intermediateBuffer.getData()).length < inputBuffer.getLength() * 2) {
			intermediateBuffer.setData(new byte[inputBuffer.getLength() * 2]);
		}

		inputBuffer.setFormat(INPUT_FORMAT);
		getDecoder().setInputFormat(INPUT_FORMAT);
		getDecoder().setOutputFormat(INTERMEDIATE_FORMAT);
		getDecoder().process(inputBuffer, intermediateBuffer); // alaw -> linear 16 bit

		getPcmCodec().setInputFormat(OUTPUT_FORMAT_IN);
		getPcmCodec().setOutputFormat(OUTPUT_FORMAT);
		getPcmCodec().process(intermediateBuffer, outputBuffer); // linear 16 bit -> linear 8 bit
		// The format is replaced after processing so that the output carries the 8 kHz rate that
		// OUTPUT_FORMAT leaves unspecified.
		outputBuffer.setFormat(OUTPUT_FORMAT_SET);

		DataHandler dataHandler = getDataHandler();
		if (dataHandler != null) {
			dataHandler.onDataProcessed((byte[]) outputBuffer.getData(), outputBuffer.getOffset(), outputBuffer.getLength());
		}
	}

	private JavaDecoder getDecoder() {
		return decoder;
	}

	private PCMToPCM getPcmCodec() {
		return pcmCodec;
	}
}
