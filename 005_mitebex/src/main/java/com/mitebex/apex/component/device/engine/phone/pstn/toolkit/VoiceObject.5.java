package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.phone.CallConnectResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHangupException;
import com.mitebex.apex.component.device.engine.phone.pstn.LineWrapper;
import com.mitebex.apex.component.device.engine.phone.pstn.RegistryEntry;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Variant;

import jacozoom.ADXVoiceLib.ADXVoice;
import java.util.List;

public class VoiceObject extends TelviRoObject {
	private LineWrapper parent = null;
	private ADXVoice voiceCtl = null;
	private PhoneEngineSetting phoneSetting = null;
	private PhoneLineSetting lineSetting = null;
	private boolean operational = false;
	private String connectResultText = "";
	
	private List<RegistryEntry> mediaEntries;
	private List<RegistryEntry> gcTrunkEntries;
	private List<RegistryEntry> agTrunkEntries;

	private static final String[] strings;

	public void playFile(String filename, boolean nonBlocking) throws PhoneHalException {
		this.validateVoice();
		this.validateConnection();
		this.awaitAsyncComplete();
		
		try {
			this.setAsyncInProgress(true);
			
			// The extension check ignores case, so ".WAV" and ".wav" take the same branch.
			if (filename.toLowerCase().endsWith(strings[4])) {
				Variant var = new Variant();
				var.setInt(3);
				
				this.getVoiceCtl().playFile(filename, var);
			} else {
				this.getVoiceCtl().playFile(filename);
			}
		} catch (ComJniException jniEx) {
			// Clearing the flag here matters: otherwise the next call's awaitAsyncComplete would
			// wait the full five minutes for an operation that never started.
			this.setAsyncInProgress(false);
			throw new PhoneHalException(jniEx.toString());
		}
		
		// With nonBlocking true the method returns while the flag is still set, and the next play
		// call blocks in awaitAsyncComplete until the control clears it.
		if (!nonBlocking) {
			if (this.isAsyncInProgress()) {
				this.awaitAsyncComplete();
			}
		}
	}
	
	/**
	 * Plays text in 25-character segments and waits between segments but not after the last. For
	 * example, 60 characters are sent as 25, 25 and 10. Empty text still makes one playString("")
	 * call.
	 */
	public void playCharacters(String text, boolean nonBlocking) throws PhoneHalException {
		int contiguousCharSegLength = 25;
		String sendStr = "";
		String leftoverStr = text;
		
		this.validateVoice();
		this.validateConnection();
		this.awaitAsyncComplete();
		
		try {
			do {
				if (leftoverStr.length() <= contiguousCharSegLength) {
					sendStr = leftoverStr;
					leftoverStr = "";
				} else {
					sendStr = leftoverStr.substring(0, contiguousCharSegLength);
					leftoverStr = leftoverStr.substring(contiguousCharSegLength);
				}
				
				this.setAsyncInProgress(true);
				this.getVoiceCtl().playString(sendStr);
				
				// Only a following segment needs the previous one finished; the last segment's
				// wait is left to the nonBlocking check below.
				if (leftoverStr.length() > 0) {
					this.awaitAsyncComplete();
				}
			} while (leftoverStr.length() > 0);
		} catch (ComJniException jniEx) {
			this.setAsyncInProgress(false);
			throw new PhoneHalException(jniEx.toString());
		}
		
		if (!nonBlocking) {
			if (this.isAsyncInProgress()) {
				this.awaitAsyncComplete();
			}
		}
	}
	
	public void playInteger(Integer value, boolean nonBlocking) throws PhoneHalException {
		this.validateVoice();
		this.validateConnection();
		this.awaitAsyncComplete();
		
		try {
			this.setAsyncInProgress(true);
			this.getVoiceCtl().playInteger(value);
		} catch (ComJniException jniEx) {
			this.setAsyncInProgress(false);
			throw new PhoneHalException(jniEx.toString());
		}
		
		if (!nonBlocking) {
			if (this.isAsyncInProgress()) {
				this.awaitAsyncComplete();
			}
		}
	}
	
	public void playMoney(int wholeDollars, int centsRemaining, boolean nonBlocking) throws PhoneHalException {
		this.validateVoice();
		this.validateConnection();
		this.awaitAsyncComplete();
		
		try {
			this.setAsyncInProgress(true);
			this.getVoiceCtl().playMoney(wholeDollars, centsRemaining);
		} catch (ComJniException jniEx) {
			this.setAsyncInProgress(false);
			throw new PhoneHalException(jniEx.toString());
		}
		
		if (!nonBlocking) {
			if (this.isAsyncInProgress()) {
				this.awaitAsyncComplete();
			}
		}
	}
	
	public void playOrdinal(int value, boolean nonBlocking) throws PhoneHalException {
		this.validateVoice();
		this.validateConnection();
		this.awaitAsyncComplete();
		
		try {
			this.setAsyncInProgress(true);
			this.getVoiceCtl().playOrdinal(value);
		} catch (ComJniException jniEx) {
			this.setAsyncInProgress(false);
			throw new PhoneHalException(jniEx.toString());
		}
		
		if (!nonBlocking) {
			if (this.isAsyncInProgress()) {
				this.awaitAsyncComplete();
			}
		}
	}
	
	public void playDate(int dayValue, int monthValue, int yearValue, boolean nonBlocking) throws PhoneHalException {
		this.validateVoice();
		this.validateConnection();
		this.awaitAsyncComplete();
		
		try {
			this.setAsyncInProgress(true);
			this.getVoiceCtl().playDate(dayValue, monthValue, yearValue);
		} catch (ComJniException jniEx) {
			this.setAsyncInProgress(false);
			throw new PhoneHalException(jniEx.toString());
		}
		
		if (!nonBlocking) {
			if (this.isAsyncInProgress()) {
				this.awaitAsyncComplete();
			}
		}
	}
	
	public void playTime(int hoursValue, int minutesValue, int secondsValue, boolean nonBlocking) throws PhoneHalException {
		this.validateVoice();
		this.validateConnection();
		this.awaitAsyncComplete();
		
		try {
			this.setAsyncInProgress(true);
			this.getVoiceCtl().playTime(hoursValue, minutesValue, secondsValue);
		} catch (ComJniException jniEx) {
			this.setAsyncInProgress(false);
			throw new PhoneHalException(jniEx.toString());
		}
		
		if (!nonBlocking) {
			if (this.isAsyncInProgress()) {
				this.awaitAsyncComplete();
			}
		}
	}
	
	/**
	 * Unlike the other play methods, this one does not call validateConnection, so digits are sent
	 * without first checking the trunk state.
	 */
	public void playDigits(String digitValue, boolean nonBlocking) throws PhoneHalException {
		this.validateVoice();
		this.awaitAsyncComplete();
		
		try {
			this.setAsyncInProgress(true);
			this.getVoiceCtl().playDigits(digitValue);
		} catch (ComJniException jniEx) {
			this.setAsyncInProgress(false);
			throw new PhoneHalException(jniEx.toString());
		}
		
		if (!nonBlocking) {
			if (this.isAsyncInProgress()) {
				this.awaitAsyncComplete();
			}
		}
	}
	
	/**
	 * Always waits for the recording to finish, whatever the caller wants. The silence setting is
	 * 0 when clearSilenceTimeout is true and 30 otherwise.
	 */
	public void record(String filename, int recordSeconds, boolean clearSilenceTimeout) throws PhoneHalException {
		this.validateVoice();
		this.validateConnection();
		this.awaitAsyncComplete();
		
		try {
			Variant beepVar = new Variant();
			beepVar.setInt(3);
			
			Variant lengthVar = new Variant();
			lengthVar.setInt(recordSeconds);
			
			Variant silenceVar = new Variant();
			
			this.setAsyncInProgress(true);
			
			if (clearSilenceTimeout) {
				silenceVar.setInt(0);
			} else {
				silenceVar.setInt(30);
			}
			
			this.getVoiceCtl().recordFile(filename, beepVar, lengthVar, silenceVar);
			this.awaitAsyncComplete();
		} catch (ComJniException jniEx) {
			throw new PhoneHalException(jniEx.toString());
		}
	}
	
	@SuppressExceptionLogging
	public void waitForSilence(int queryIntervalMs, int timeoutMs) throws PhoneHalException {
		try {
			Variant beepVar = new Variant();
			beepVar.setInt(0);
			
			Variant lengthVar = new Variant();
			lengthVar.setInt(timeoutMs / 1000);
			
			Variant silenceVar = new Variant();
			silenceVar.setInt(queryIntervalMs / 1000);
			
			this.setAsyncInProgress(true);
			this.getVoiceCtl().recordFile(strings[88], beepVar, lengthVar, silenceVar);
			this.awaitAsyncComplete();
		} catch (ComJniException jniEx) {
			throw new PhoneHalException(jniEx.toString());
		}
	}
	
	public void setVoiceLanguage(String langID) throws PhoneHalException {
		this.validateVoice();
		
		try {
			this.getVoiceCtl().setLanguage(langID);
		} catch (ComJniException jniEx) {
			throw new PhoneHalException(jniEx.toString());
		}
	}
	
	public String getVoiceLanguage() throws PhoneHalException {
		String langID = "";
		this.validateVoice();
		
		try {
			langID = this.getVoiceCtl().getLanguage();
		} catch (ComJniException jniEx) {
			throw new PhoneHalException(strings[84] + jniEx.toString());
		}
		
		return (langID);
	}
	
	public boolean isOffhook() throws PhoneHalException {
		boolean result = false;
		this.validateVoice();
		
		try {
			// The line counts as on hook only when both trunk and media state are 3; any other
			// combination reports off hook.
			result = ((this.getVoiceCtl().getTrunkState() == 3) && (this.getVoiceCtl().getMediaState() == 3)) ? false : true;
		} catch (ComJniException jniEx) {
			throw new PhoneHalException(jniEx.toString());
		}
		
		return (result);
	}
	
	public boolean isConnected() throws PhoneHalException {
		long remainingWaitTime = 1000;
		boolean result = false;
		
		this.validateVoice();
		
		try {
			int trunkState = this.getVoiceCtl().getTrunkState();
			
			// State 105 is polled every 20 ms for up to 1000 ms (about 50 polls) before giving up.
			if (trunkState == 105) {
				boolean done = false;
				
				do {
					if ((trunkState == 105) && (remainingWaitTime > 0)) {
						this.sleep(20);
						remainingWaitTime = remainingWaitTime - 20;
						trunkState = this.getVoiceCtl().getTrunkState();
					} else {
						done = true;
					}
				} while (!done);
				
				if (trunkState == 105) {
					this.showError(strings[79]);
				}
			}
			
			// Connected means state 107 or any state of 200 and above. A line still at 105 after
			// the wait is logged and reported as not connected.
			if ((trunkState == 107) || (trunkState >= 200)) {
				result = true;
			}
		} catch (ComJniException jniEx) {
			throw new PhoneHalException(strings[80] + jniEx.toString());
		}
		
		return (result);
	}
	
	/**
	 * PhoneHalException is thrown here without a throws clause, so it must be unchecked.
	 */
	private void validateVoice() {
		if ((this.getVoiceCtl() == null) || (!this.isOperational())) {
			throw new PhoneHalException(strings[85]);
		}
	}
	
	private void validateConnection() throws PhoneHangupException {
		if (!this.isConnected()) {
			throw new PhoneHangupException(strings[78]);
		}
	}
	
	/**
	 * Polls every 100 ms for up to 300000 ms (five minutes, 3000 polls). On timeout it forces the
	 * flag off.
	 */
	private void awaitAsyncComplete() {
		long remainingTimeout = 300000;
		boolean done = false;
		
		do {
			if (!this.isAsyncInProgress() || (remainingTimeout <= 0)) {
				try {
					//only run setAsyncInProgress(false) if we think we're in the middle of an operation
					if (this.isAsyncInProgress()) {
						this.setAsyncInProgress(false);
					}
				} catch (Exception ex) {
					// If async cannot be turned off, incoming calls are disabled as far as
					// possible, with that failure ignored. The parent line is then marked with
					// setOnDeathThrone before the exception is thrown.
					try {
						this.getVoiceCtl().setEnableIncomingCalls(false);
					}
					catch (Exception ex1) {
					}
					
					this.getParent().setOnDeathThrone(true);
					throw new PhoneHalException(strings[36]);
				}
				
				done = true;
			} else {
				this.sleep(100);
				remainingTimeout = remainingTimeout - 100;
			}
		} while (!done);
	}
	
	/**
	 * Codes 10 and 11 both mean an operator intercept. Any code not listed becomes ANALYSIS_ERROR.
	 */
	private CallConnectResult convertConnectResult(int connectResult) {
		CallConnectResult result;
		
		switch (connectResult) {
		case 1:
			result = CallConnectResult.CADENCE_DETECT;
			break;
			
		case 18:
			result = CallConnectResult.FAX_DETECT;
			break;
			
		case 3:
			result = CallConnectResult.VOICE_DETECT;
			break;
			
		case 2:
			result = CallConnectResult.LOOP_DETECT;
			break;
			
		case 17:
			result = CallConnectResult.NO_DIAL_TONE;
			break;
			
		case 9:
			result = CallConnectResult.NO_RINGBACK;
			break;
			
		case 7:
			result = CallConnectResult.LINE_BUSY;
			break;
			
		case 10:
		case 11:
			result = CallConnectResult.OPERATOR_INTERCEPT;
			break;
			
		case 8:
			result = CallConnectResult.NO_ANSWER;
			break;
			
		case 4:
			result = CallConnectResult.MACHINE_DETECT;
			break;
			
		case 12:
			result = CallConnectResult.ANALYSIS_STOPPED;
			break;
			
		default:
			result = CallConnectResult.ANALYSIS_ERROR;
			break;
		}
		
		return (result);
	}
	
	@SuppressExceptionLogging
	private void sleep(int sleepMillis) {
		try {
			Thread.sleep(sleepMillis);
		} catch (InterruptedException ex) {
			
		}
	}
	
	private void showDebug(String message) {
		// Needs lineSetting to be set, or logging throws a NullPointerException.
		this.logDebug(LogMessages.PHONE_HAL, this.getLineSetting().getLineNumber(), message);
	}
	
	private void showError(String message) {
		this.logError(LogMessages.PHONE_HAL, this.getLineSetting().getLineNumber(), message);
	}
	
	private LineWrapper getParent() {
		return (this.parent);
	}
	
	private void setParent(LineWrapper parent) {
		this.parent = parent;
	}
	
	private ADXVoice getVoiceCtl() {
		return (this.voiceCtl);
	}
	
	private void setVoiceCtl(ADXVoice voiceCtl) {
		this.voiceCtl = voiceCtl;
	}
	
	private PhoneEngineSetting getPhoneSetting() {
		return (this.phoneSetting);
	}

	private void setPhoneSetting(PhoneEngineSetting phoneSetting) {
		this.phoneSetting = phoneSetting;
	}

	private PhoneLineSetting getLineSetting() {
		return (this.lineSetting);
	}

	private void setLineSetting(PhoneLineSetting lineSetting) {
		this.lineSetting = lineSetting;
	}
	
	public boolean isOperational() {
		return (this.operational);
	}
	
	private void setOperational(boolean operational) {
		this.operational = operational;
	}

	/**
	 * The async flag lives on the parent LineWrapper, so the parent must be set before any play,
	 * record or wait call.
	 */
	public boolean isAsyncInProgress() {
		return (this.getParent().isAsyncInProgress());
	}

	public void setAsyncInProgress(boolean asyncInProgress) {
		// The parent flag changes before the control is told. With a true value the control is put
		// into async mode, and with false it is taken out.
		this.getParent().setAsyncInProgress(asyncInProgress);
		
		try {
			if (asyncInProgress) {
				this.showDebug(strings[48]);
				this.getVoiceCtl().enableAsync();
			} else {
				this.showDebug(strings[46]);
				this.getVoiceCtl().disableAsync();
			}
		} catch (ComJniException jniEx) {
			throw new PhoneHalException(strings[47]);
		}
	}
	
	private void setConnectResultText(String connectResultText) {
		this.connectResultText = connectResultText;
	}
	
	public String getConnectResultText() {
		return (this.connectResultText);
	}
	
	/**
	 * Zero or negative values leave the control unchanged. The value is multiplied by 100 before
	 * it is written, so 30 seconds becomes 3000.
	 */
	private void setCallTimeout(int callTimeoutSeconds) {
		if (callTimeoutSeconds > 0) {
			try {
				// The media setting takes priority; the trunk setting is used only when the media
				// type is not 2002.
				if (this.getVoiceCtl().getMediaTechType() == 2002) {
					this.getVoiceCtl().setMediaInt(275, callTimeoutSeconds * 100);
				} else if (this.getVoiceCtl().getTrunkTechType() == 1003) {
					this.getVoiceCtl().setTrunkInt(503, callTimeoutSeconds * 100);
				}
			} catch (ComJniException jniEx) {
				// A failure here is only logged at debug level and does not stop the call.
				this.showDebug(strings[35] + callTimeoutSeconds + strings[34] + jniEx.toString());
			}
		}
	}

	public void setMediaEntries(List<RegistryEntry> mediaEntries) {
		this.mediaEntries = mediaEntries;
	}

	private List<RegistryEntry> getMediaEntries() {
		return (this.mediaEntries);
	}
	
	public void setGcTrunkEntries(List<RegistryEntry> gcTrunkEntries) {
		this.gcTrunkEntries = gcTrunkEntries;
	}
	
	private List<RegistryEntry> getGcTrunkEntries() {
		return (this.gcTrunkEntries);
	}
	
	public void setAgTrunkEntries(List<RegistryEntry> agTrunkEntries) {
		this.agTrunkEntries = agTrunkEntries;
	}
	
	private List<RegistryEntry> getAgTrunkEntries() {
		return (this.agTrunkEntries);
	}

	// First step of decoding an encoded string: single-character strings get their character masked
	private static char[] prepareEncoded(String encoded) {
		char[] chars = encoded.toCharArray();
		
		if (chars.length == 1) {
			chars[0] ^= 0x23;
		}
		
		return (chars);
	}

	// Second step of decoding: masks each character with a rotating five-value key
	private static String decodeString(char[] chars) {
		int index = 0;
		
		do {
			int mask;
			
			switch (index % 5) {
			case 0:
				mask = 92;
				break;
			case 1:
				mask = 27;
				break;
			case 2:
				mask = 87;
				break;
			case 3:
				mask = 127;
				break;
			default:
				mask = 35;
				break;
			}
			
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		} while (index < chars.length);
		
		return (new String(chars).intern());
	}
}
