/*
 * Converts an 8 kHz mono μ-law byte stream into 8-bit linear PCM in two stages. First a JMF μ-law
 * decoder writes 16-bit little-endian signed samples into a reused intermediate buffer. Then a
 * PCM-to-PCM codec narrows those samples to 8 bits in the caller's output buffer. Both codecs are
 * opened together and closed together, and each convert call sets their formats before processing
 * and passes the finished bytes to the inherited data handler when one is set.
 */
package com.mitebex.apex.component.device.engine.phone.sip.codec;

import com.ibm.media.codec.audio.PCMToPCM;
import com.ibm.media.codec.audio.ulaw.JavaDecoder;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

@SuppressWarnings("restriction")
public class Mulaw2LinerEncoder extends AbstractSipCodec {
    /**
     * Encoding names built once by decode when the class loads; entry 0 labels the intermediate
     * and output formats, entry 1 the input format.
     */
    private static final String[] STRINGS = { decode(""), decode("") };
    /**
     * Starting size of the intermediate array in bytes; because decoding doubles the byte count,
     * inputs up to 1024 bytes fit without a new array.
     */
    private static int BUFFER_LENGTH = 2048;
    private AudioFormat INTERMEDIATE_FORMAT = new AudioFormat(STRINGS[0], 8000, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED, 16, Format.NOT_SPECIFIED, Format.byteArray);
    private static AudioFormat INPUT_FORMAT = new AudioFormat(STRINGS[1], 8000D, 8/*sampleSizeInBits*/, 1/*channels*/, Format.NOT_SPECIFIED, 0/*signed*/, /*frameSizeInBits*/8, Format.NOT_SPECIFIED, Format.byteArray);
	private AudioFormat OUTPUT_FORMAT_IN = new AudioFormat(STRINGS[0],  Format.NOT_SPECIFIED, 16, 1, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.byteArray);
	private AudioFormat OUTPUT_FORMAT = new AudioFormat(STRINGS[0],  Format.NOT_SPECIFIED, 8, 1, Format.NOT_SPECIFIED, AudioFormat.LITTLE_ENDIAN, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.byteArray);
	/**
	 * Same as OUTPUT_FORMAT but with the 8000 Hz rate filled in; convert puts it on the output
	 * buffer after processing.
	 */
	private AudioFormat OUTPUT_FORMAT_SET = new AudioFormat(STRINGS[0],  (float) 8000.0d, 8, 1, Format.NOT_SPECIFIED, AudioFormat.LITTLE_ENDIAN, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.byteArray);
    
	/**
	 * convert changes these per-instance objects and the intermediate buffer on every call, so two
	 * threads converting on one encoder would mix their state.
	 */
	private JavaDecoder decoder = new JavaDecoder();
	private PCMToPCM pcmCodec = new PCMToPCM();
    
    private Buffer intermediateBuffer = new Buffer();
    
    /**
     * Prepares the intermediate buffer as an empty 16-bit block of BUFFER_LENGTH bytes; convert
     * resets its offset and length again before each use.
     */
    public Mulaw2LinerEncoder() {
    	super();
    	intermediateBuffer.setData(new byte[BUFFER_LENGTH]);
    	intermediateBuffer.setFormat(INTERMEDIATE_FORMAT);
    	intermediateBuffer.setOffset(0);
    	intermediateBuffer.setLength(0);
    }

    /**
     * Opens the decoder first; if it throws ResourceUnavailableException, the PCM codec is not
     * opened.
     */
    public void open() throws ResourceUnavailableException {
    	getDecoder().open();
    	getPcmCodec().open();
    }

    public void close() {
    	getDecoder().close();
    	getPcmCodec().close();
    }

    public void convert(Buffer inputBuffer, Buffer outputBuffer) throws IOException {
    	intermediateBuffer.setOffset(0);
    	intermediateBuffer.setLength(0);
    	
    	// Each 8-bit input sample becomes a 16-bit sample, so a 160-byte packet needs 320 bytes; a
    	// bigger array replaces the current one only when it is too small, and it is kept for
    	// later calls.
    	int needLength = inputBuffer.getLength() * 2;
    	byte[] intermediateBufferData = (byte[]) intermediateBuffer.getData();
    	if(intermediateBufferData.length < needLength) {
    		intermediateBuffer.setData(new byte[inputBuffer.getLength() * 2]);
    	}
    	
    	// The caller's input buffer is relabelled with INPUT_FORMAT, overwriting whatever format
    	// it carried.
    	inputBuffer.setFormat(INPUT_FORMAT);
        
        getDecoder().setInputFormat(INPUT_FORMAT);
        getDecoder().setOutputFormat(INTERMEDIATE_FORMAT);
        
        getDecoder().process(inputBuffer, intermediateBuffer); //ulaw->linear 16bit
        
        getPcmCodec().setInputFormat(OUTPUT_FORMAT_IN);
        getPcmCodec().setOutputFormat(OUTPUT_FORMAT);
        
        getPcmCodec().process(intermediateBuffer, outputBuffer); //linear 16 bit -> linear 8 bit
        // Replaces the output buffer's format with one that also states the 8000 Hz sample rate.
        outputBuffer.setFormat(OUTPUT_FORMAT_SET);
        
        // The handler gets the whole output array plus offset and length, so it must read only
        // that slice.
        DataHandler dataHandler = getDataHandler();
		if(dataHandler != null) {
			dataHandler.onDataProcessed((byte[])outputBuffer.getData(), outputBuffer.getOffset(), outputBuffer.getLength());
		}
    }
    
    private JavaDecoder getDecoder() {
    	return decoder;
    }

	private PCMToPCM getPcmCodec() {
		return pcmCodec;
	}

	// Reverses the XOR masking of the string table entries.
	private static String decode(String value) {
		// Each character is XORed with a key chosen by its index modulo 5, so the key pattern
		// repeats every five characters.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 22;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 79;
					break;
				case 3:
					key = 5;
					break;
				default:
					key = 21;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
