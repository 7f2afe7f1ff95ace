package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.component.device.engine.phone.CallConnectResult;
import com.mitebex.apex.component.device.engine.phone.TransferResult;
import com.mitebex.apex.model.messaging.VoiceMessage;

/**
 * Represents an interface script engine calls can use to send phone calls.
 */
public interface PhoneScriptObject {

	/**
	 * @param callPath the actual phone number including any dialing pre- or post-pended numbers.
	 * @param callerId the caller id to use.
	 */
	public CallConnectResult makePhoneCall(String callPath, String callerId, String accessCode, String integrity);

	/**
	 * @param callPath the actual phone number including any dialing pre- or post-pended numbers.
	 * @param callerId the caller id to use.
	 * @param timeoutSeconds the timeout interval in seconds.
	 */
	public CallConnectResult makePhoneCall(String callPath, String callerId, String accessCode, String integrity,
		int timeoutSeconds);

	/**
	 * @param callPath the actual phone number including any dialing pre- or post-pended numbers.
	 * @param callerId the caller id to use.
	 * @param pickupState whether or not to wait for the guest to pickup the phone.
	 */
	public CallConnectResult makePhoneCall(String callPath, String callerId, String accessCode, String integrity, 
		String pickupState);

	/**
	 * Plays a spoken phrase.
	 */
	public void play(String url, Object code);

	/**
	 * Plays a spoken phrase and optionally interrupts that task when
	 * <code>interrupt</code> is set to true.
	 */
	public void play(String url, Object code, boolean interrupt);

	/**
	 * Plays a spoken phrase and can optionally be interrupted by pressing a key.
	 * In this case, the <code>keys</code> value will be used as a set of DTMF
	 * keys that can terminate the segment playback.
	 */
	public void play(String url, Object code, String keys);

	/**
	 * Plays a spoken phrase and can optionally be interrupted by pressing a key.
	 * In this case, the <code>keys</code> value will be used as a set of DTMF
	 * keys that can terminate the segment playback. If <code>interrupt</code> is
	 * true, then the engine will totally cancel the previous task.
	 */
	public void play(String url, Object code, String keys, boolean interrupt);

	/**
	 * Plays a recording
	 */
	public void playRecording(String domain, String filename, Object code, String keys);

	/**
	 * Plays a recording
	 */
	public void playRecording(String filename, Object code, String keys);

	public void flash();

	public void pickup();

	public void hangup();

	/**
	 * Clears the DTMF buffer
	 */
	public void clearDtmf();

	/**
	 * Get the bank of numeric DTMF keys starting at <code>index</code>.
	 */
	public String getDigits(int index);

	/**
	 * Get the bank of numeric DTMF keys starting at <code>index</code>
	 * and continuing for <code>count</code> number of characters.
	 */
	public String getDigits(int index, int count);

	/**
	 * Get the set of numeric DTMF keys matching the given <code>mask</code>
	 * starting at <code>index</code>.
	 */
	public String getDigits(int index, int count, String mask);

	/**
	 * Get a bank of alphabetic characters used for voice recognition starting
	 * at <code>index</code>.
	 */
	public String getAlpha(int index);

	/**
	 * Get a bank of alphabetic characters used for voice recognition starting
	 * at <code>index</code> and continuing for <code>count</code> items.
	 */
	public String getAlpha(int index, int count);

	/**
	 * Get a set of alphabetic characters used for voice recognition
	 * starting at <code>index</code> and matching the given <code>mask</code>.
	 */
	public String getAlpha(int index, int count, String mask);

	public boolean hasAttachedVoiceMessages(EventScriptObject eventObject);

    public void playAttachedVoiceMessages(EventScriptObject eventObject);

	/**
	 * Gets speech to text from the audio stream.
	 */
	public String getVoice(String grammar, String modifier, String alphabet, String mask);

	/**
	 * Gets speech to text from the audio stream.
	 */
	public String getVoice(String gramar, String modifier, String alphabet);

	/**
	 * Gets speech to text from the audio stream applying the
	 * <code>modifier</code> to the text.
	 */
	public String getVoice(String grammar, String modifier);

	/**
	 * Gets speech to text from the audio stream.
	 */
	public String getVoice(String grammar);

	/**
	 * Gets a property by name.
	 */
	public Object getProperty(String name);

	public void setProperty(String name, Object value);

	/**
	 * Record <code>domain</code> in <code>filename</code> for the specified
	 * number of <code>seconds</code>.
	 */
	public void record(String domain, String filename, String prompt, int duration, boolean overwrite);

	public void record(String domain, String filename, String prompt, int duration, String keys);

	public void record(String domain, String filename, String prompt, String keys);

	public void record(String domain, String filename, String prompt, int duration);

	/**
	 * Record <code>domain</code> in <code>filename</code>.
	 */
	public void record(String domain, String filename, String prompt);

	/**
	 * Record <code>domain</code> in <code>filename</code>.
	 */
	public void record(String domain, String filename);

	/**
	 * Record <code>domain</code> in <code>filename</code> for the specified
	 * number of <code>seconds</code>, interruptable by digits found in
	 * <code>keyMask</code>.
	 */
	public void record(String domain, String filename, String prompt, int duration, boolean overwrite, String keyMask);

	/**
	 * Tests whether a recording exists for the <code>domain</code> and
	 * <code>filename</code>.
	 */
	public boolean isRecording(String domain, String filename);

	/**
	 * Tests whether a recording exists for the <code>domain</code> and
	 * <code>filename</code>.
	 */
	public boolean isRecording(String domain, String filename, String fileType);

	/**
	 * Tests whether a recording exists for the <code>domain</code> and
	 * <code>filename</code>.
	 */
	public boolean isRecording(String domain, String filename, String type, String filterValue);

	/**
	 * Gets the <em>extension</em> of the recording for
	 * <code>domain</code> and <code>filename</code>.
	 */
	public String getRecordingType(String domain, String filename);

	/**
	 * Gets the <em>extension</em> of the recording for
	 * <code>domain</code> and <code>filename</code>.
	 */
	public String getRecordingType(String domain, String filename,
		boolean textToSpeechRecordingValid);

	/**
	 * Gets the domain of the recording for <code>filename</code>.
	 */
	public String getRecordingDomain(String filename);

	/**
	 * Gets the file name of the recording for <code>domain</code> and
	 * <code>filename</code>.
	 */
	public String getRecordingFilename(String domain, String filename);
	
	public void deleteRecording(String domain, String filename, String fileType,
			String filterValue);

	/**
	 * Gets callback number for the scenario
	 */
	public String getCallBackPhoneNumber();

	/**
	 * Voice message operations
	 */

	public void playVoiceMessage();

	public void recordVoiceMessage(String prompt);
	
	public void deleteVoiceMessage();

	public boolean isVoiceMessage();

	public VoiceMessage getVoiceMessage();
	
	public void clearVoiceMessage();
	
	public void setLanguage(String language);
    
	public void setLanguage(String language, String country);
    
	public void setTtsPersonality(String ttsPersonality);
    
	public void setEventDomain(String eventDomain);
    
	public String formatDialstring();
    
	public boolean cancelAttendedTransfer();

    public void deviceDelivered(Long deviceID);
    
    /**
     * @return true if the trunk is SIP, false otherwise.
     */
    public boolean isSIP();
    
    /**
     * @return true if the trunk is PSTN, false otherwise
     */
    public boolean isPSTN();
    
	/**
	 * 
	 * Determines whether the recording is valid. 
	 *
	 */	
	boolean isValidRecording(String fileName);
	
	/**
	 * 
	 * Determines whether the recording is valid. 
	 *
	 */	
	boolean isValidRecording(long recID);
    
	/**
	 * 
	 * Performs a regular blind transfer. 
	 *
	 */
	TransferResult blindTransfer(String number);
	
	/**
	 * 
	 * Sets the caller ID for subsequent call operations.
	 * 
	 */
	void setCallerId(String callerId);
	
	/**
	 * 
	 * Starts an attended transfer of the active call.
	 *
	 */
	PhoneTransferTargetObject startAttendedTransfer(String number);
	PhoneTransferTargetObject startAttendedTransfer(String number, String pickupState, String fromNumber, boolean includeIntro);
	
	/**
	 *
	 * Ends an attended transfer of the active call.
	 * 
	 */
	TransferResult endAttendedTransfer();
	
	/**
	 * Makes a phone call.
	 * 
	 * @param callPath the call path for a call to run to.
	 * 
	 */
	CallConnectResult makecall(String callPath);
	
	/**
	 * Makes a phone call.
	 * 
	 * @param callPath the call path for a call to run to.
	 * @param timeoutSeconds amount of time (in seconds) to try to make a call.
	 * 
	 */
	CallConnectResult makecall(String callPath, int timeoutSeconds);
	
	/**
	 * Makes a phone call.
	 * 
	 * @param callPath the call path for a call to run to.
	 * @param timeoutSeconds amount of time (in seconds) to try to make a call.
	 * 
	 */
	CallConnectResult makecall(String callPath, String timeoutSeconds);
	
	
	/**
	 * Play a date.
	 * 
	 * @param date
	 * 			the date to play
	 * @param filePath
	 * 			The filepath that contains the date that needs to be played
	 */
	void playDate(long date, String token, String filePath, boolean useDateCache);
	
	/**
	 * Play a date.
	 * 
	 * @param date
	 * 			the date to play
	 */
	void playDate(long date, String token, String filePath);

	/**
	 * Waits for silence on the line.
	 */
	boolean waitForSilence(int duration);

	/**
	 * Waits for silence on the line.
	 */
	boolean waitForSilence(int duration, int timeout);
}
