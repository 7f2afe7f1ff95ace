/*
 * Decides from an answered call's inbound audio whether a live person or a machine is answering,
 * and can also wait for a stretch of silence. isMachineVoice and waitForSilence pull packets
 * through waitForData, turn each into linear samples with convertToLiner, and compare its average
 * amplitude with a silence threshold. isMachineVoice keeps a per-run Dsp that accumulates silence
 * and noise lengths and feeds a two-state word/silence machine bounded by the provider's timing
 * limits. The codec buffers and codecData are instance fields shared by every conversion, so each
 * converted result is overwritten by the next conversion on the same detector.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodec;
import com.mitebex.apex.component.device.engine.phone.sip.codec.SipCodecFactory;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.AudioData;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipCallState;
import com.mitebex.apex.model.engines.providers.SipServiceProvider;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

public class SipMachineDetector extends TelviRoObject {

	/**
	 * Starting size of decodeBuffer; convertToLiner replaces it with a larger array when a packet
	 * is longer.
	 */
	private static final int CODEC_BUFFER_LENGTH = 1600;
	/**
	 * Number of past silence and noise run lengths the Dsp history arrays track.
	 */
	private static final int DSP_HISTORY = 15;
	/**
	 * Tolerance in percent when comparing the two latest silence runs in detectSilencePacket.
	 */
	private static final int BUSY_PERCENT = 10;

	/**
	 * Milliseconds waitForData sleeps between polls when no inbound packet is queued.
	 */
	private int WAIT_DATA_TIMEOUT = 500;

	private byte[] decodeBuffer = new byte[CODEC_BUFFER_LENGTH];

	/**
	 * Reused codec input and output wrappers; their contents are replaced on every convertToLiner
	 * call.
	 */
	private javax.media.Buffer inputBuffer = new javax.media.Buffer();
	private javax.media.Buffer outputBuffer = new javax.media.Buffer();

	/**
	 * Shared result holder returned by convertToLiner; it is overwritten on each conversion.
	 */
	private AudioData codecData = new AudioData(SipConstants.LINER_8_FORMAT);

	private SipCallImpl call;
	private SipServiceProvider provider;
	
	private SipAudioLogHandler audioLogger;

	// encoded texts used in the detection result logs
	private static final String[] MESSAGES = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	/**
	 * Audio logging is set up only for outgoing calls with logging enabled, a non-empty dialled
	 * number, and that number in the log list. A null provider is replaced by a default one whose
	 * silence threshold is copied from the session account, so the detection limits then come from
	 * that default provider.
	 */
	public SipMachineDetector(SipCallImpl call, SipServiceProvider serviceProvider) {
		super();
		this.call = call;
		this.provider = serviceProvider;
		
		//Setup audio logging
		if ( !call.isIncomingCall() && call.getAudioLogSettings().isEnable() ) {
			String called = call.getDialingString();
			if ( !StringUtility.isEmptyString(called) ) {
				if ( call.getAudioLogSettings().isNumberInLogList(called) ) {
					setAudioLogger( new SipAudioLogHandler(call.getAudioLogSettings(), called) );
				} else {
					logDebug(LogMessages.SIP_PHONE_NOTIN_LOGLIST, called);
				}
			}
		}

		if (serviceProvider == null) {
			provider = new SipServiceProvider();
			provider.setSilenceThreshold(call.getSession().getAccount().getSilenceThreshold());
		}
	}
	
	/**
	 * 
	 * @return true for voice, false for machine
	 */
	public boolean isMachineVoice() throws TelviroMediaException {
		// Returns false only when silence after a detected greeting reaches the after-greeting
		// limit. Every other exit, including hang-up, timeout or an analysis error, returns true.
		// Example with 20 ms voiced packets and a minimum word length of 100: the fifth packet
		// makes wordTime 100, which counts word one and marks the greeting as started. A later
		// silence run reaching afterGreeting then gives false.
		SipCallSession session = getCall().getValidSession();

		int initialSilence = provider.getInitialSilence();
		int greeting = provider.getGreeting();
		int afterGreeting = provider.getAfterGreetingSilence();
		int totalAnalysisTime = provider.getTotalAnalysisTime();
		int minimumWordLength = provider.getMinimumWordLength();
		int betweenWordsSilence = provider.getBetweenWordsSilence();
		int maximumNumberOfWords = provider.getMaximumNumberOfWords();
		int silenceThreshold = provider.getSilenceThreshold();
		int maximumWordLength = provider.getMaximumWordLength();

		logInfo(LogMessages.LOG_VOICE_DETCTION_PARAM, initialSilence, greeting, afterGreeting, totalAnalysisTime,
				minimumWordLength, betweenWordsSilence, maximumNumberOfWords, silenceThreshold, maximumWordLength);

		// Tracks whether the detector is inside a word that has already been counted, so each word
		// is counted only once.
		SipMachineDetector.State state = SipMachineDetector.State.STATE_IN_SILENCE;
		SipMachineDetector.State lastState = SipMachineDetector.State.STATE_IN_SILENCE;
		
		boolean beforeGreeting = true;
		boolean afterGreetingStarted = false;
		boolean results = true;
		
		// silenceCounter holds the current silence run length reported by the Dsp. wordTime holds
		// voiced time since the last long pause. greetingTime holds all voiced time and is never
		// reset.
		int silenceCounter = 0;
		int silenceTime = 0;
		int wordsCount = 0;
		int greetingTime = 0;
		int wordTime = 0;

		String callId = getCall().getCallId();

		long startTime = System.currentTimeMillis();

		// A fresh Dsp per call keeps silence and noise history from leaking between analyses.
		Dsp dsp = new Dsp();
		dsp.treshold = silenceThreshold;
			
		
		//Setup audio logging
		if ( getAudioLogger() != null ) {
			getAudioLogger().start();
		}

		for (;;) {
			// The timeout is measured from startTime, so it bounds the whole analysis, not each
			// wait.
			AudioData data = waitForData(session, startTime, provider.getTotalAnalysisTime());
			if (data == null) {
				if (getCall().getState() != SipCallState.PROCESSING) {
					logWarn(LogMessages.CALL_HUNGUP_WHILE_DETECT, callId);
				}
				results = true;
				break;
			}
			
			//Audio Logging
			if ( getAudioLogger() != null ) {
				getAudioLogger().log(data);
			}

			int dataTime = data.getDuration();
			// silenceTime adds every packet's duration, voiced or silent, so this check bounds the
			// total audio analysed.
			silenceTime += dataTime;

			// call analyze time out and return true for voice
			if (silenceTime > totalAnalysisTime) {
				logWarn(LogMessages.DETECT_RESULT, callId, MESSAGES[2], MESSAGES[1] + silenceTime);
				results = true;
				break;
			}
			int[] noiseLength = new int[1];
			noiseLength[0] = 0;
			if (!detectSilencePacket(dsp, data, noiseLength, callId)) {
				results = true;
				break;
			}
			// A positive value means this packet continued a silence run. A voiced packet, or an
			// empty one, leaves it at 0 and takes the else branch.
			if (noiseLength[0] > 0) {
				silenceCounter = noiseLength[0];
				// Only a pause of at least betweenWordsSilence ends a word. Shorter gaps keep
				// wordTime running, so brief pauses do not split a word.
				if (silenceCounter >= betweenWordsSilence) {
					if( state != SipMachineDetector.State.STATE_IN_SILENCE) {
						logDebug(LogMessages.CALL_VOICE_DETECT_STATE, callId, state,
							SipMachineDetector.State.STATE_IN_SILENCE);
					}
					if( wordTime < minimumWordLength && wordTime > 0) {
						logDebug(LogMessages.CALL_VOICE_SHORT_WORD, callId, wordTime);
					}
					
					state = SipMachineDetector.State.STATE_IN_SILENCE;
					wordTime = 0;
				}
				// reach intial analysis time and return true for voice
				if (beforeGreeting && silenceCounter >= initialSilence) {
					logInfo(LogMessages.DETECT_RESULT, callId, MESSAGES[0], MESSAGES[8] + silenceCounter + ""
							+ initialSilence);
					results = true;
					break;
				}
				// reach the analysis time of finishing greeting and return false
				// for machine
				if (silenceCounter >= afterGreeting && afterGreetingStarted) {
					logInfo(LogMessages.DETECT_RESULT, callId, MESSAGES[6],
							MESSAGES[4] + silenceCounter + "" + afterGreeting);

					results = false;
					break;
				}
				// Skips the greeting checks below, which only make sense after voiced audio.
				continue;
			} else {
				wordTime += dataTime;
				greetingTime += dataTime;
				// count a new word once it reaches the minimum word length
				if (wordTime >= minimumWordLength && state == SipMachineDetector.State.STATE_IN_SILENCE) {
					wordsCount++;
					logDebug(LogMessages.CALL_VOICE_DETECT_WORD, callId, wordsCount);
					
					lastState = state;
					state = SipMachineDetector.State.STATE_IN_WORD;
					logDebug(LogMessages.CALL_VOICE_DETECT_STATE, callId, lastState, state);
				}
				// reach maximum words length and return true for voice
				if (wordTime >= maximumWordLength) {
					logInfo(LogMessages.DETECT_RESULT, callId, MESSAGES[0], MESSAGES[7]
							+ wordTime);
					results = true;
					break;
				}
				// reach maximum number of words and return true for voice
				if (wordsCount >= maximumNumberOfWords) {
					logInfo(LogMessages.DETECT_RESULT, callId, MESSAGES[0],
							MESSAGES[3] + wordsCount + "" + maximumNumberOfWords);

					results = true;
					break;
				}
				// reach maximum greeting time and return true for voice
				if (afterGreetingStarted && greetingTime >= greeting) {
					logInfo(LogMessages.DETECT_RESULT, callId, MESSAGES[0],
							MESSAGES[5] + greetingTime + "" + greeting);

					results = true;
					break;
				}
			}
			
			// detect person greeting
			if (greetingTime >= minimumWordLength) {
				if (silenceCounter > 0) {
					logDebug(LogMessages.CALL_VOICE_DETECT_TALK, callId, silenceCounter);
				}
				silenceCounter = 0;
			}
			// detect silence before greeting
			if (wordTime >= minimumWordLength && !afterGreetingStarted) {

				if (silenceCounter > 0) {
					logDebug(LogMessages.CALL_VOICE_DETECT_BEFORE_GREETING, silenceCounter, greetingTime);
				}
				beforeGreeting = false;
				afterGreetingStarted = true;
			}
		}

		//Audio Logging
		if ( getAudioLogger() != null ) {
			getAudioLogger().stop();
		}

		return results;
	}

	/**
	 * check whether the AudioData is silence or not
	 * 
	 * @param audioData
	 * @return true for silence, false for not
	 */
	public boolean isSilence(AudioData audioData, String callId) {
		// Uses the provider threshold rather than a Dsp. An empty packet makes the division throw,
		// and the catch logs it and reports not silent.
		boolean silence = false;
		try {
			int total = 0;
			AudioData linerData = convertToLiner(audioData);

			byte[] data = linerData.getData();
			int offset = linerData.getOffset();
			int length = linerData.getLength();

			for (int i = 0; i < length; i++) {
				short number = (short) data[i + offset];
				// Each byte is read as a signed value and scored as the absolute value of (|b| -
				// 128). A byte of 0 scores 128, and -128 or 127 score 0 or 1. The sum is then
				// scaled by 256 and averaged over the packet length.
				total += Math.abs(Math.abs(number) - 128);
			}
			total = (total * 256) / length;

			logDebug(LogMessages.CALL_VOICE_DETECT_APP, callId, total);
			if (total < provider.getSilenceThreshold()) {
				silence = true;
			}

		} catch (Exception e) {
			logError(LogMessages.CALL_VOICE_DETECT_EXCEPTION, getCall().getCallId(), e.getMessage());
		}
		return silence;
	}

	/**
	 * wait for a continuous silence period
	 * 
	 * @param silenceTime
	 * @param timeout
	 * @return true if get the silenceTime length silence
	 * @throws TelviroMediaException
	 */
	public boolean waitForSilence(int silenceTime, int timeout) throws TelviroMediaException {

		// Returns true once continuous silence exceeds silenceTime, or when waitForData yields
		// nothing because of a hang-up or timeout. Returns false when a packet arrives after the
		// timeout. With 20 ms silent packets and silenceTime 500, the 26th consecutive silent
		// packet (520 ms) ends the wait.
		boolean results = true;
		SipCallSession session = getCall().getValidSession();
		String callId = getCall().getCallId();

		Dsp dsp = new Dsp();
		dsp.treshold = provider.getSilenceThreshold();

		int totalTime = 0;
		long startTime = System.currentTimeMillis();
		for (;;) {
			AudioData data = waitForData(session, startTime, timeout);
			if (data == null) {
				if (getCall().getState() != SipCallState.PROCESSING) {
					logWarn(LogMessages.CALL_HUNGUP_WAIT_SILENCE, callId);
				}
				results = true;
				break;
			}
			if (System.currentTimeMillis() - startTime > timeout) {
				results = false;
				break;
			}

			int dataTime = data.getDuration();
			boolean isSilence = isSilence(data, callId);
			if (isSilence) {
				totalTime += dataTime;
				if (totalTime > silenceTime) {
					break;
				}
			}else{
				// Any voiced packet restarts the silence run from zero.
				totalTime = 0;
			}
		}
		return results;
	}

	/**
	 * wait for a valid data, timeout, or gateway out of processing
	 * 
	 * @param session
	 * @param startTime
	 * @param timeout
	 * @return the received data, or null if none arrived
	 */
	private AudioData waitForData(SipCallSession session, long startTime, int timeout) {
		AudioData data = null;
		// Stops polling as soon as the call leaves PROCESSING and then returns null. Null also
		// means the timeout passed with nothing queued.
		while (getCall().getState() == SipCallState.PROCESSING) {
			data = session.getInboundDataHandler().getData();
			if (data != null) {
				break;
			} else {
				try {
					// An interrupt is only logged, and polling continues.
					Thread.sleep(WAIT_DATA_TIMEOUT);
				} catch (InterruptedException e) {
					logWarn(LogMessages.INTERRUPTED_EXCEPTION, e.getMessage());
				}
				// Gives up only when nothing is pending and the overall timeout has passed, so
				// queued data is still taken after the deadline.
				if (session.getInboundDataHandler().peekData() == null
						&& System.currentTimeMillis() - startTime > timeout) {
					break;
				}
			}
		}
		return data;
	}

	/**
	 * detect length of the silence in one audio data
	 * 
	 * @param audioData
	 * @param totalSilence receives the accumulated silence length
	 * @return false if the data could not be analysed
	 */
	private boolean detectSilencePacket(Dsp dsp, AudioData audioData, int[] totalSilence, String callId) {
		// On return, totalSilence[0] holds the accumulated silence run when this packet is silent,
		// and 0 otherwise. A false return means conversion or scoring threw.
		boolean results = true;

		if (audioData.getLength() <= 0) {
			return true;
		}

		try {
			int total = 0;

			AudioData linerData = convertToLiner(audioData);

			byte[] data = linerData.getData();
			int offset = linerData.getOffset();
			int length = linerData.getLength();

			for (int i = 0; i < length; i++) {
				short number = (short) data[i + offset];
				total += Math.abs(Math.abs(number) - 128);
			}
			// Same amplitude score as isSilence, compared here with the Dsp's own threshold.
			total = (total * 256) / length;
			// detect the silence
			logDebug(LogMessages.CALL_VOICE_DETECT_APP, callId, total);

			if (total < dsp.treshold) {
				// The run grows by length / 8 per packet; for example, a 160-byte packet adds 20.
				dsp.totalsilence += length / 8;
				if (dsp.totalnoise > 0) {
					// With busycount at 15, this shifts slots 0–14 up into 1–15 before the newest
					// run is written to slot 14.
					System.arraycopy(dsp.historicnoise, SipMachineDetector.DSP_HISTORY - dsp.busycount,
							dsp.historicnoise, SipMachineDetector.DSP_HISTORY - dsp.busycount + 1, dsp.busycount);
					dsp.historicnoise[SipMachineDetector.DSP_HISTORY - 1] = dsp.totalnoise;
				}

				dsp.totalnoise = 0;
				totalSilence[0] = dsp.totalsilence;
				return results;
			}

			// detect the voice
			dsp.totalnoise += length / 8;
			if (dsp.totalsilence > 0) {
				// Reads the latest and previous silence runs before the history shifts, to compare
				// two consecutive pauses.
				int totalnoise = dsp.historicsilence[SipMachineDetector.DSP_HISTORY - 1];
				int oldtotalnoise = dsp.historicsilence[SipMachineDetector.DSP_HISTORY - 2];

				System.arraycopy(dsp.historicsilence, SipMachineDetector.DSP_HISTORY - dsp.busycount,
						dsp.historicsilence, SipMachineDetector.DSP_HISTORY - dsp.busycount + 1, dsp.busycount);
				dsp.historicsilence[SipMachineDetector.DSP_HISTORY - 1] = dsp.totalsilence;

				if (totalnoise < oldtotalnoise) {
					// Sets busymaybe when the runs differ by at most ten percent of the latest.
					// For example, 100 and 105 match, since 100 + 10 ≥ 105.
					if (totalnoise + (totalnoise * BUSY_PERCENT / 100) >= oldtotalnoise) {
						dsp.busymaybe = true;
					} else {
						dsp.busymaybe = false;
					}
					// Both branches end the silence run, so a voiced packet always reports 0
					// silence.
					dsp.totalsilence = 0;
					totalSilence[0] = dsp.totalsilence;
					return results;
				}

				if (totalnoise - (totalnoise * BUSY_PERCENT / 100) <= oldtotalnoise) {
					dsp.busymaybe = true;
				} else {
					dsp.busymaybe = false;
				}
			}

			dsp.totalsilence = 0;
			totalSilence[0] = dsp.totalsilence;

		} catch (Exception e) {
			logError(LogMessages.CALL_VOICE_DETECT_EXCEPTION, getCall().getCallId(), e.getMessage());
			results = false;
		}
		return results;
	}

	/**
	 * convert audioData to liner data
	 * 
	 * @param audioData
	 * @return the converted data
	 * @throws IOException
	 * @throws TelviroMediaException
	 */
	private AudioData convertToLiner(AudioData audioData) throws IOException, TelviroMediaException {
		// Without a linear codec for the session encoding, the packet is passed through
		// unconverted, and codecData then refers to the caller's own array.
		SipCodec audioCodec = SipCodecFactory.getLinerCodec(getCall().getValidSession().getEncoding());
		if (audioCodec != null) {
			inputBuffer.setData(audioData.getData());
			inputBuffer.setOffset(audioData.getOffset());
			inputBuffer.setLength(audioData.getLength());

			if (audioData.getLength() > decodeBuffer.length) {
				decodeBuffer = new byte[audioData.getLength()];
			}
			outputBuffer.setData(decodeBuffer);
			outputBuffer.setOffset(0);
			outputBuffer.setLength(0);

			try {
				// The codec is opened and closed around every packet. An unavailable resource is
				// only logged, and conversion is still attempted.
				audioCodec.open();
			} catch (ResourceUnavailableException e) {
				logWarn(LogMessages.CODEC_RES_UNAVAI, e.getMessage());
			}
			audioCodec.convert(inputBuffer, outputBuffer);
			audioCodec.close();

			codecData.setData(((byte[]) outputBuffer.getData()));
			codecData.setOffset(outputBuffer.getOffset());
			codecData.setLength(outputBuffer.getLength());
		} else {
			codecData.setData(audioData.getData());
			codecData.setOffset(audioData.getOffset());
			codecData.setLength(audioData.getLength());
		}
		return codecData;
	}

	/**
	 * Whether the analysis is currently inside a counted word or in silence.
	 */
	private static enum State {
		STATE_IN_SILENCE, STATE_IN_WORD;
	}

	/**
	 * Per-analysis accumulator of current silence and noise run lengths, plus their histories. The
	 * threshold is set by the caller right after construction.
	 */
	private class Dsp {
		int totalnoise;
		int totalsilence;
		int treshold;
		boolean busymaybe;
		int[] historicnoise;
		int[] historicsilence;
		int busycount;

		private Dsp() {
			// The history arrays hold DSP_HISTORY + 1 slots so the shift by one slot in
			// detectSilencePacket stays inside the array.
			historicnoise = new int[SipMachineDetector.DSP_HISTORY + 1];
			historicsilence = new int[SipMachineDetector.DSP_HISTORY + 1];
			busycount = SipMachineDetector.DSP_HISTORY - 0;
		}
	}

	private SipCallImpl getCall() {
		return call;
	}
	private SipAudioLogHandler getAudioLogger() {
		return audioLogger;
	}
	private void setAudioLogger(SipAudioLogHandler audioLogger) {
		this.audioLogger = audioLogger;
	}

	// reverses the XOR encoding of the message table
	private static String decode(String text) {
		// Each character is XORed with a key picked by its position modulo five, with an extra XOR
		// for one-character input. The result is interned so equal texts share one instance.
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x55;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 34;
					break;
				case 1:
					key = 101;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 28;
					break;
				default:
					key = 85;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


}
