/*
 * Sends outbound audio for one SIP call through the first stream of the call session's outbound
 * data source. sendDtmf frames each digit packet with silence, sendFile plays a file from the
 * cache or from disk, and both feed audio through sendData. sendData converts the bytes to the
 * session encoding when the given format differs from it. stopSending clears the stream and is
 * called by sendFile when the call reports a DTMF string. The growable buffers dataBuffer and
 * dtmfBuffer are instance fields reused from call to call with no synchronization, and a static
 * initializer builds the constants and the AspectJ join points used when caught exceptions are
 * logged.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayFileCache;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodec;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodecFactory;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound.AudioOutboundDataSource;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound.AudioOutboundStream;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;
import javax.media.protocol.PushBufferStream;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

/**
 * This class handles all outbound data to the device
 */
public class SipOutboundDataHandler extends TelviRoObject {
	
	/**
	 * Starting size of the transcoding destination buffer: 80 * 1024 = 81920 bytes. sendData
	 * enlarges it when a conversion needs more room.
	 */
	private static final int PLAY_BUFFER_SIZE = 80 * 1024;
	/**
	 * Starts with room for six digits at four bytes each. sendDtmf divides the length by 4 when it
	 * checks whether the buffer must grow.
	 */
	private static final int DTMF_BUFFER_SIZE = 6 * 4;
	/**
	 * Fourth and last byte of every digit packet built in sendDtmf.
	 */
	private static final byte DTMF_FLAG = (byte) 0x20;
	
	/**
	 * Number of silence packets pushed before the first digit.
	 */
	private static final byte NUM_BEGIN_SILENCE_PACKETS = 20;
	/**
	 * Number of silence packets pushed after each character of the DTMF string.
	 */
	private static final byte NUM_SILENCE_PACKETS_BETWEEN_DIGITS = 40;
	
	private SipCallImpl call;
	/**
	 * Destination array handed to the codec in sendData. It only ever grows and is never shrunk.
	 */
	private byte[] dataBuffer = new byte[PLAY_BUFFER_SIZE];
	private byte[] dtmfBuffer = new byte[DTMF_BUFFER_SIZE];
	
	/**
	 * Every send goes through this call's current valid session, which is looked up again on each
	 * method call.
	 */
	public SipOutboundDataHandler(SipCallImpl call) {
		this.call = call;
	}
	
    /**
     * Sends 20 silence packets, then for each character a 4-byte event packet if the character is
     * recognized, followed by 40 silence packets. Silence failures that raise IOException are
     * logged and skipped, but a TelviroMediaException from sendData ends the whole sequence.
     */
    public void sendDtmf(String dtmfString) throws TelviroMediaException {
    	SipCallSession session = getCall().getValidSession();
        // Get the data source.
        AudioOutboundDataSource sourceDataSource = session.getOutboundDataSource();
        // These checks also appear in sendData, but here they guard the direct stream.send of the
        // digit packets.
        if (sourceDataSource == null) {
        	throw new TelviroMediaException(this.logString(LogMessages.SIP_PHONE_NOT_CONNECTED, new Object[0]));
        }      
        // Get the datasource's streams
        PushBufferStream[] sourceStreams = sourceDataSource.getStreams();
        if (sourceStreams == null || sourceStreams.length <= 0) {
        	throw new TelviroMediaException(this.logString(LogMessages.SIP_PHONE_NOT_CONNECTED, new Object[0]));
        }
        
        // increase dtmf buffer size if necessary
        if (dtmfString.length() > dtmfBuffer.length / 4) {
        	dtmfBuffer = new byte[dtmfString.length() * 4];
        }
        
        // Mu-law silence is the default. Any session encoding other than the mu-law format's
        // encoding (compared ignoring case) switches to A-law silence and format.
        byte[] silence = SipConstants.MU_SILENCE;
        AudioFormat silenceFormat = SipConstants.MULAW_DEFAULT_FORMAT;
        
        if (!session.getEncoding().equalsIgnoreCase(SipConstants.MULAW_DEFAULT_FORMAT.getEncoding())) {
        	silence = SipConstants.A_SILENCE;
        	silenceFormat = SipConstants.ALAW_DEFAULT_FORMAT;
        }
        // Push a little bit of silence into the stream before sending dtmfs
        AudioOutboundStream stream = (AudioOutboundStream)sourceStreams[0];
        for (int i = 0; i < NUM_BEGIN_SILENCE_PACKETS; i++) {        	
			try {
				sendData(silence, 0, silence.length, silenceFormat);
			} catch (IOException e) {
				// The IOException is logged through the exception-logging advice with
				// sendJoinPoint, and the loop goes on with the next packet.
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, sendJoinPoint);
			}        	
        }
        
        // Loop through dtmf chars and send
        int index, dtmfIndex;
        char nextToken;
        for (int i = 0; i < dtmfString.length(); i++) {        	
        	// Each digit's packet is written from index 0 over the previous digit's bytes, so only
        	// the first four bytes are ever sent.
        	dtmfIndex = 0;
        	nextToken = dtmfString.charAt(i);
        	
			// Example: '#' gives the bytes 0x0B, 0x0A, 0x03, 0x20 and dtmfIndex 4. An unrecognized
			// character sends no packet.
			if (convertDtmfChar(nextToken, dtmfBuffer, dtmfIndex)) {
				dtmfIndex++;
        	
	        	// fixed trailing bytes of each digit's packet
	        	dtmfBuffer[dtmfIndex++] = 0x0A;
	        	dtmfBuffer[dtmfIndex++] = 0x03;
	        	dtmfBuffer[dtmfIndex++] = DTMF_FLAG;
	        	
	        	//send the dtmf data over the rtp stream
	        	stream.send(new AudioData(dtmfBuffer, 0, dtmfIndex));
			}
        	// This condition holds for every pass of the loop, so every character, recognized or
        	// not, is followed by the 40-packet pause.
        	if (i < dtmfString.length()) {
                // Push a pause of silence after the digit
                for (index = 0; index < NUM_SILENCE_PACKETS_BETWEEN_DIGITS; index++) {        	
        			try {
        				sendData(silence, 0, silence.length, silenceFormat);
        			} catch (IOException e) {
        				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, sendJoinPoint);
        			}        	
                }
        	}
        }
    }

    /**
     * On a cache hit the whole cached array goes out in one sendData call, with no DTMF check. On
     * a miss the file is read in 1024-byte chunks, and playback stops once the call reports a DTMF
     * string. The data is always labelled mu-law, so sendData transcodes it when the session uses
     * another encoding.
     */
    public void sendFile(File playFile, SipPlayFileCache fileCache) throws TelviroMediaException, IOException, FileNotFoundException {
    	logDebug(LogMessages.PLAY_FILE_NAME, new Object[]{playFile.getName()});
    	
    	byte[] fileCached = null;
	    InputStream in = null;
	    BufferedInputStream bin = null;
	    byte[] buffer;
	    int bytesRead;

	    if ((fileCached = fileCache.getData(playFile)) == null) {          // Cache not hit
	        in = new FileInputStream(playFile);
	        bin = new BufferedInputStream(in);
	        buffer = new byte[1024];
	    }
	    else {                                                  // Cache hit.  Play from cache
	        sendData(fileCached, 0, fileCached.length, SipConstants.MULAW_DEFAULT_FORMAT);
	        return; // Play from cache.  We're done.
	    }
	    
	    // Read file and send a chunk at a time
	    try {
		    while ((bytesRead = bin.read(buffer)) > 0) {
		    	// The DTMF check runs before each chunk is sent. When it triggers, stopSending
		    	// clears the stream and the loop ends, so the rest of the file is not sent.
		    	if (!StringUtility.isEmptyString(this.getCall().getDtmf())) {
		    		stopSending();
		    		break;
		    	}
		        sendData(buffer, 0, bytesRead, SipConstants.MULAW_DEFAULT_FORMAT);
		    }
	    } finally {
	        // Runs even when sendData or read throws, so the file handle is released on every path
	        // out of the loop.
	        bin.close();
	        in.close();
        }
    }

    // Speaks the supplied data to the open SIP connection
    public void sendData(byte[] data, int offset, int length, AudioFormat dataFormat) throws TelviroMediaException, IOException {
    	SipCallSession session = getCall().getValidSession();
        // Get the data source.
        AudioOutboundDataSource sourceDataSource = session.getOutboundDataSource();
        if (sourceDataSource == null) {
        	throw new TelviroMediaException(this.logString(LogMessages.SIP_PHONE_NOT_CONNECTED, new Object[0]));
        }      
        // Get the datasource's streams
        PushBufferStream[] sourceStreams = sourceDataSource.getStreams();
        if (sourceStreams == null || sourceStreams.length <= 0) {
        	throw new TelviroMediaException(this.logString(LogMessages.SIP_PHONE_NOT_CONNECTED, new Object[0]));
        }
        
        // Check to see if the data buffer for this file is the encoding we need
        AudioData audioData = null;
        
        // Unlike the check in sendDtmf, this comparison is case-sensitive. On a match the caller's
        // array, offset and length are sent with no transcoding.
        if (dataFormat.getEncoding().equals(session.getEncoding())) {
        	// the encoding already matches the session
        	audioData = new AudioData(data, offset, length, dataFormat);
        } else {
       		// other wise we need to transcode
        	Buffer sourceBuffer = new Buffer();
        	sourceBuffer.setData(data);
        	sourceBuffer.setOffset(offset);
        	sourceBuffer.setLength(length);
        	Buffer destBuffer = new Buffer();  
        	
       		// When the session encoding equals the first decoded constant (ignoring case), room is
       		// reserved for five output bytes per input byte. Example: a 1024-byte file chunk needs
       		// 5120 bytes, which fits in 81920, but a 20000-byte cached file needs 100000, so the
       		// buffer is reallocated.
       		if (session.getEncoding().equalsIgnoreCase(strings[0])) { 
       			if (dataBuffer.length < (length * 5)) {
       				// this encoding needs up to 5 destination bytes per source byte
    				dataBuffer = new byte[length * 5];
       			}	
    		} else {
    			// Any other target encoding reserves one output byte per input byte.
    			if (dataBuffer.length < length) {
    				dataBuffer = new byte[length];
    			}
    		}
       		
    		destBuffer.setData(dataBuffer);
      		destBuffer.setOffset(0);
      		// The length starts at 0, and the output length read back after convert is taken as
      		// the size of the converted data.
      		destBuffer.setLength(0);

      		String encoding = session.getEncoding();
        	// The codec is chosen by the pair of source and session encodings. A null codec means
        	// no converter exists for that pair.
        	SipCodec codec = SipCodecFactory.getCodec(dataFormat.getEncoding(), encoding);
        	if (codec != null) {
        		try {
					// If open fails, a warning is logged and convert is still attempted.
					codec.open();
				} catch (ResourceUnavailableException e) {
					ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, codecJoinPoint);
					this.logWarn(LogMessages.CODEC_RES_UNAVAI, new Object[]{e.getMessage()});
				}
        		codec.convert(sourceBuffer, destBuffer);
        		// The outgoing data uses whatever data, offset and length the codec left in
        		// destBuffer. Its format comes from the factory for the session encoding.
        		audioData = new AudioData((byte[])destBuffer.getData(), destBuffer.getOffset(), destBuffer.getLength(), SipCodecFactory.getFormat(encoding));
        		codec.close();
        	} else {
               // No codec available; send the data unconverted as mulaw
        		audioData = new AudioData((byte[])sourceBuffer.getData(), sourceBuffer.getOffset(), sourceBuffer.getLength(), SipConstants.MULAW_DEFAULT_FORMAT);
        	}
        }
        
        //send the data over the rtp stream
        AudioOutboundStream stream = (AudioOutboundStream)sourceStreams[0];
		stream.send(audioData);
    }

    /**
     * Unlike sendData, a missing data source or stream list returns silently instead of throwing.
     * Otherwise cleanData is called on the first stream.
     */
    public void stopSending() throws TelviroMediaException {
    	AudioOutboundDataSource sourceDataSource = this.getCall().getValidSession().getOutboundDataSource();
    	if (sourceDataSource == null) {
        	return;
        }      
        // Get the datasource's streams
        PushBufferStream[] sourceStreams = sourceDataSource.getStreams();
        if (sourceStreams == null || sourceStreams.length <= 0) {
        	return;
        }
        
        // Delete streams data
        AudioOutboundStream stream = (AudioOutboundStream)sourceStreams[0];
        stream.cleanData();
    }
    
    /**
     * Writes one event code at the given index and returns true. Matching is case-sensitive, so
     * 'a', spaces and any other character return false and leave the array unchanged.
     */
    private boolean convertDtmfChar(char token, byte[] chars, int index) {   	
    	// Map each key to its dtmf event code
        switch (token) {
	    case '#':
	        // dtmf key: # = 11
	        chars[index] = 0x0B;
	        break;
	    case '*':
	        // dtmf key: * = 10
	        chars[index] = 0x0A;
	        break;
	    case '0':
	        // dtmf key: 0 = 0
	        chars[index] = 0x00;
	        break;
	    case '1':
	        // dtmf key: 1 = 1
	        chars[index] = 0x01;
	        break;
	    case '2':
	        // dtmf key: 2 = 2
	  		chars[index] = 0x02;
	        break;
	    case '3':
	        // dtmf key: 3 = 3
	  		chars[index] = 0x03;
	        break;
	    case '4':
	        // dtmf key: 4 = 4
	  		chars[index] = 0x04;
	        break;
	    case '5':
	        // dtmf key: 5 = 5
	  		chars[index] = 0x05;
	        break;
	    case '6':
	        // dtmf key: 6 = 6
	  		chars[index] = 0x06;
	        break;
	    case '7':
	        // dtmf key: 7 = 7
	  		chars[index] = 0x07;
	        break;
	    case '8':
	        // dtmf key: 8 = 8
	  		chars[index] = 0x08; 
	        break;
	    case '9':
	        // dtmf key: 9 = 9
	  		chars[index] = 0x09;
	        break;
	    case 'A':
	        // dtmf key: A = 12
	  		chars[index] = 0x0C;
	        break;
	    case 'B':
	        // dtmf key: B = 13
	  		chars[index] = 0x0D;
	        break;
	    case 'C':
	        // dtmf key: C = 14
	  		chars[index] = 0x0E;
	        break;
	    case 'D':
	        // dtmf key: D = 15
	  		chars[index] = 0x0F;
	        break;
	    default:
	    	return false;
        }
        return true;
    }
	
	// Convenience method for getting the call.
    private SipCallImpl getCall() {
    	return this.call;
    }

	/**
	 * Three constants built in the static initializer. Index 0 selects the five-to-one buffer
	 * sizing in sendData, index 1 is a class name loaded for the Factory and used in both method
	 * signatures, and index 2 is the Factory's first argument.
	 */
	private static final String[] strings;
	private static final EnclosingStaticPart sendJoinPoint;
	private static final EnclosingStaticPart codecJoinPoint;
    
    static {
        // Any failure here, including a class that cannot be loaded, is thrown again unchanged by
        // rethrow, which makes the class fail to initialize.
        try {
            String[] decoded = new String[3];
            decoded[0] = fromChars(toChars(""));
            decoded[1] = fromChars(toChars(""));
            decoded[2] = fromChars(toChars(""));
            strings = decoded;

            // join points handed to the exception logging advice
            Factory factory = new Factory(strings[2], Class.forName(strings[1]));
            // sendJoinPoint is passed by the catch blocks around the silence sends, and
            // codecJoinPoint by the catch block around codec.open. Each is built with its own
            // integer argument to makeESJP.
            sendJoinPoint = factory.makeESJP(fromChars(toChars("")),
                    factory.makeMethodSig("", fromChars(toChars("")), strings[1], fromChars(toChars("")),
                            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars(""))), 107);
            codecJoinPoint = factory.makeESJP(fromChars(toChars("")),
                    factory.makeMethodSig("", fromChars(toChars("")), strings[1], fromChars(toChars("")),
                            fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars(""))), 235);
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    
    // First step of decoding a string constant: single characters are masked.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x52;
        }
        return chars;
    }

    // Second step of decoding a string constant: each character is xored with a rotating key.
    private static String fromChars(char[] chars) {
        // XORs each character in place with a key that cycles every five positions. Example: a
        // 7-character array uses the keys 57, 102, 37, 69, 82, 57, 102.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical instance, so equal results share one String object.
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
