/*
 * Records the inbound audio of a call into a file until the time limit passes, a DTMF digit
 * arrives, or another thread calls close(). statRecording pulls packets from the session's inbound
 * data handler. When asked, it drops packets that SipMachineDetector reports as silence until the
 * first packet it keeps. Mu-law packets are written as they come, and other encodings go through
 * recordWithCodec. The stop flag is set only by close() and is never cleared, so after close() any
 * later statRecording call returns on its first pass.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodec;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodecFactory;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

public class SipRecordingHandler extends TelviRoObject 
{
	/**
	 * Passed as the wait to getData, so it bounds how long one loop pass can block before the stop
	 * flag, time limit and DTMF checks run again.
	 */
	private static final int SLEEP_TIMEOUT = 500;
	/**
	 * Starting size of the codec output buffer; recordWithCodec replaces it with a larger array
	 * when a packet is longer.
	 */
	private static final int RECOED_BUFFER_LENGTH = 3200;
	
	// target encoding passed to the codec factory, kept in masked form
	private static final String RECORD_ENCODING = unmask(toMaskedChars(""));
	
	/**
	 * Atomic so that close(), called from another thread, is seen by the loop in statRecording.
	 */
	private AtomicBoolean stopRecording;
	private byte[] recordBuffer = new byte[RECOED_BUFFER_LENGTH];
	private SipCallImpl call;
	private SipMachineDetector voiceSniffer;
	
	public SipRecordingHandler(SipCallImpl call) 
	{
		super();
		this.call = call;
		this.voiceSniffer = new SipMachineDetector(call, call.getProvider());
		this.stopRecording = new AtomicBoolean(false);
	}
	
	/**
	 * @param outputFileName - file for recording data
	 * @param recordTime - maximum record time in seconds
	 * @param skipLeadingSilence - if false - we start record data as soon as possible, 
	 *  else we drop all silence packets before the first voice packet
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws TelviroMediaException
	 * @throws ResourceUnavailableException
	 */
	public void statRecording(String outputFileName, int recordTime, boolean skipLeadingSilence) 
	 throws FileNotFoundException, IOException, TelviroMediaException, ResourceUnavailableException
	{
		SipCallSession session = getCall().getValidSession();
		// FileOutputStream creates or truncates the file before any audio is read.
		FileOutputStream fos = new FileOutputStream(outputFileName);
		AudioData audioData;
		long tStart = System.currentTimeMillis();
		boolean isVoice = false;
		session.getInboundDataHandler().cleanData();
		
		
		try
		{
			boolean needCall = true;
			while(needCall)
			{
				// Returning here still runs the finally block, so the file is closed with whatever
				// was already written.
				if (isStopRecording())
				{
					return;
				}
				
				audioData = session.getInboundDataHandler().getData(SLEEP_TIMEOUT);
				// Null or discarded packets write nothing, but the time and DTMF checks below
				// still run on that pass.
				if (audioData != null && !audioData.isDiscarded())
				{
					// skip leading silence until the first voice packet when requested
					if (isVoice || 
							!skipLeadingSilence  || 
							!getVoiceSniffer().isSilence(audioData , getCall().getCallId()))
					{
						// Once isVoice is true, the silence detector is no longer asked, because
						// the first condition is already true.
						if (!session.isMulaw())
						{
							recordWithCodec(audioData, fos, session);
						}
						else
						{
							fos.write(audioData.getData(), audioData.getOffset(), audioData.getLength());
						}

						// Latching isVoice means that after the first kept packet every later
						// packet is recorded, silence included; with skipLeadingSilence false it
						// is set by the first packet.
						if (!isVoice)
						{
							isVoice = true;
						}
					}
				}
				
				// recordTime is in seconds, so recordTime 30 ends the loop on the first pass
				// finishing more than 30000 ms after tStart, which can be up to one getData wait
				// late.
				if ((System.currentTimeMillis() - tStart) > recordTime*1000)
				{
					needCall = false;
				}
				else if (session.getDtmfHandler().isExistDtmfData())
				{
					needCall = false;
				}
			}
		}
		finally
		{
			fos.close();
		}
	}//end of statRecording
	
	private void recordWithCodec(AudioData audioData, FileOutputStream fos, SipCallSession session) throws IOException
	{
		// The codec is looked up, opened and closed again for every packet, converting from the
		// session encoding to RECORD_ENCODING.
		SipCodec codec = SipCodecFactory.getCodec(session.getEncoding(), RECORD_ENCODING);

		if (codec != null) 
		{
			Buffer inBuffer = new Buffer();
			Buffer outBuffer = new Buffer();

			inBuffer.setData(audioData.getData());
			inBuffer.setOffset(audioData.getOffset());
			inBuffer.setLength(audioData.getLength());
			
			// Keeps the output array at least as long as the input, for example a 4000-byte packet
			// replaces the 3200-byte array, and the larger array is kept for later packets.
			if (audioData.getLength() > recordBuffer.length)
			{
				recordBuffer = new byte[audioData.getLength()];
			}
			outBuffer.setData(recordBuffer);
			outBuffer.setOffset(0);
			outBuffer.setLength(0);
			
			try 
			{
				// An open failure is only logged, and convert still runs on the same codec.
				codec.open();
			}
			catch (ResourceUnavailableException responceE) 
			{
				logWarn(LogMessages.CODEC_RES_UNAVAI,
						responceE.getMessage());
			}
			codec.convert(inBuffer, outBuffer);
			fos.write((byte[]) outBuffer.getData(), outBuffer.getOffset(),
					outBuffer.getLength());
			codec.close();
			
			return;
		} 
		
		
		// write data to file AS IS
		fos.write(audioData.getData(), audioData.getOffset(), audioData.getLength()); 
	}//end of recordWithCodec
	
	
	/**
	 * The loop sees the flag at the top of its next pass, after at most one getData wait.
	 */
	public void close() 
	{
		setStopRecording(true);
	}

	private boolean isStopRecording() 
	{
		return stopRecording.get();
	}

	private void setStopRecording(boolean stopRecording) 
	{
		this.stopRecording.set(stopRecording);
	}
	
	private SipCallImpl getCall() 
	{
		return call;
	}
	
	private SipMachineDetector getVoiceSniffer() 
	{
		return voiceSniffer;
	}
	
	/**
	 * Copies the text to a char array; input of exactly one char is first XORed with 0x59.
	 */
	private static char[] toMaskedChars(String masked)
	{
		char[] chars = masked.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x59;
		}
		return chars;
	}
	
	// decodes a string constant stored in masked form
	private static String unmask(char[] chars)
	{
		// Each char is XORed with a key that cycles through five values by index, so index 5 uses
		// the same key as index 0; the result is interned.
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 42;
					break;
				case 1:
					mask = 27;
					break;
				case 2:
					mask = 108;
					break;
				case 3:
					mask = 127;
					break;
				default:
					mask = 89;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}//end of SipRecordingHandler
