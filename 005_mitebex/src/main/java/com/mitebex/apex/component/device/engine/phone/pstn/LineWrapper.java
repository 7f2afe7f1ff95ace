/*
 * Drives one telephone line behind the PhoneCallService interface and also takes the line's voice
 * events, since it extends the voice events adapter. initialize must run after setPhoneSetting and
 * before anything else. It finds this line's settings, loads three profiles from one configuration
 * path, and builds the voice object plus either the virtual and speech objects (virtual phone) or
 * the TTS and ASR objects (real lines); release frees them again. Call, play, record, DTMF and ASR
 * methods first pass validateVoice, and most also pass validateConnection, which turns the
 * pendingHangup flag set by callerHangUp into a real hangup. Pause state, pendingHangup and
 * networkDown are atomics that caller threads and event callbacks share, while dtmfBuffer carries
 * digits from one getDTMF, peekDTMF or clearDTMF call to the next.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.broker.resource.FileItemFilter;
import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.apex.component.communication.messages.ResourceChangedMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.InboundTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneDeviceEngine;
import com.mitebex.apex.component.device.engine.phone.CallConnectResult;
import com.mitebex.apex.component.device.engine.phone.PhoneCallService;
import com.mitebex.apex.component.device.engine.phone.PhoneCallServiceHelper;
import com.mitebex.apex.component.device.engine.phone.PhoneDatastore;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.PlayTypeOption;
import com.mitebex.apex.component.device.engine.phone.TransferResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneApiException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHangupException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneTimeoutException;
import com.mitebex.apex.component.device.engine.phone.pstn.toolkit.ASRObject;
import com.mitebex.apex.component.device.engine.phone.pstn.toolkit.SpeechObject;
import com.mitebex.apex.component.device.engine.phone.pstn.toolkit.TTSObject;
import com.mitebex.apex.component.device.engine.phone.pstn.toolkit.VirtualObject;
import com.mitebex.apex.component.device.engine.phone.pstn.toolkit.VoiceObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Dll;

import jacozoom.ADXVoiceLib._IADXVoiceEventsAdapter;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance serves the single line number passed to initialize and owns the voice, TTS, ASR,
 * virtual and speech objects it creates; release nulls every one of them, so later calls find them
 * missing and validateVoice rejects them.
 */
public class LineWrapper extends _IADXVoiceEventsAdapter implements PhoneCallService {
	/**
	 * Limit on reinitializations: shouldPermanentRemovedFromResourceManager tests count > 10, so
	 * the line is marked for removal on the 11th reset and not on the 10th.
	 */
	private static final int MAX_ON_DEATH_THRONE = 10;

	// Text literals are kept masked and unmasked once when the class is loaded
	private static final String[] STRINGS;
	static {
		// Every STRINGS[n] reference in the class depends on an entry's position in this array, so
		// entries must not be reordered, inserted or removed without renumbering each use.
		String[] masked = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", ""
		};
		// Each entry goes through toMaskedChars and then unmask once, when the class loads; the
		// results are interned and kept for the life of the class.
		String[] unmasked = new String[masked.length];
		for(int index = 0; index < masked.length; index++) {
			unmasked[index] = unmask(toMaskedChars(masked[index]));
		}
		STRINGS = unmasked;
	}

	/**
	 * Each log call made through showDebug, showWarn or showError adds the current line number, so
	 * messages can be matched to a line.
	 */
	private LogProxy logProxy = new LogProxy(getClass());
	
	private transient int lineNumber = 1;
	/**
	 * Set to true by callerHangUp and cleared by call, callTransferTarget and trunkStateChange;
	 * validateConnection consumes it with compareAndSet, so only one thread performs the resulting
	 * hangup.
	 */
	private AtomicBoolean pendingHangup = new AtomicBoolean(false);
	/**
	 * Holds a PauseState ordinal. pause() moves NOT_PAUSED to PAUSE_PENDING during a call, hangup
	 * and callerHangUp turn PAUSE_PENDING into PAUSED, and initialize keeps the line PAUSED while
	 * it runs.
	 */
	private AtomicInteger pauseState = new AtomicInteger(PauseState.NOT_PAUSED.ordinal());
	private transient boolean usingVirtualPhone = false;
	/**
	 * When this buffer is not empty, play and playDate return at once without playing, because the
	 * caller has already pressed keys.
	 */
	private transient StringBuffer dtmfBuffer = new StringBuffer();				//a buffer used to store digits from getDTMF calls
	private transient PhoneEngineSetting phoneSetting = null;
	private transient PhoneLineSetting lineSetting = null;
	private transient TopazProfile topazProfile = null;		
	private transient GlobalCallProfile globalCallProfile = null;
	private transient RegistryProfile registryProfile = null;
	private transient VoiceObject voiceObject = null;
	private transient TTSObject ttsObject = null;
	private transient ASRObject asrObject = null;
	private transient VirtualObject virtualObject = null;
	private transient SpeechObject speechObject = null;
	private transient InboundTaskFacilitator inboundFacalitator;
	private transient PstnInboundTaskFactory inboundFactory;
	private transient String installDirPath;
	/**
	 * Passed unchanged to the voice object by call and callTransferTarget; setCallTimeout replaces
	 * the default of 120.
	 */
	private int callTimeout = 120;
	
	//holds the culture information for the languages installed with the phone engine
	private transient Language[] lang = new Language[1];
	
	//temporary file produced by text to speech, deleted once the asynchronous play completes
	private transient File tempTTSFile = null;
	
	/**
	 * The helper resolves voice languages, stop tones and keypad letter pairs, and holds the
	 * device engine, which setDeviceEngine supplies after construction.
	 */
	private transient PhoneCallServiceHelper helper = new PhoneCallServiceHelper();
	
	/**
	 * Read and written only through isAsyncInProgress and setAsyncInProgress. It is separate from
	 * the voice object's own async flag, which asyncComplete clears.
	 */
	private AtomicBoolean asyncInProgress = new AtomicBoolean(false);
	
	// Network down flag, if true indicate that there is network in error state
	private AtomicBoolean networkDown = new AtomicBoolean(false);
	
	// Topaz Phone Engine trunk network down state
	private static int TRUNK_NETWORKDOWN = 7;
	
	// Topaz Phone Engine trunk reinitialized states
	private static int[] REINITIALIZED_STATES = {4, 5, 6, 7};
	
	// Topaz Phone Engine trunk state map
	private static Map<Integer, String> TRUNK_STATES = new HashMap<>();
	static {
		// Maps trunk state codes to text for logging only. Codes that are not listed here, such as
		// 108 or 111, are described by getTrunkStateDescription with the STRINGS[119] suffix
		// instead.
		TRUNK_STATES.put(0, unmask(toMaskedChars("")));
		TRUNK_STATES.put(1, unmask(toMaskedChars("")));
		TRUNK_STATES.put(2, unmask(toMaskedChars("")));
		TRUNK_STATES.put(3, unmask(toMaskedChars("")));
		TRUNK_STATES.put(4, unmask(toMaskedChars("")));
		TRUNK_STATES.put(5, unmask(toMaskedChars("")));
		TRUNK_STATES.put(6, unmask(toMaskedChars("")));
		TRUNK_STATES.put(7, unmask(toMaskedChars("")));
		TRUNK_STATES.put(8, unmask(toMaskedChars("")));
		TRUNK_STATES.put(9, unmask(toMaskedChars("")));
		TRUNK_STATES.put(10, unmask(toMaskedChars("")));
		TRUNK_STATES.put(11, unmask(toMaskedChars("")));
		TRUNK_STATES.put(12, unmask(toMaskedChars("")));
		TRUNK_STATES.put(100, unmask(toMaskedChars("")));
		TRUNK_STATES.put(101, unmask(toMaskedChars("")));
		TRUNK_STATES.put(102, unmask(toMaskedChars("")));
		TRUNK_STATES.put(103, unmask(toMaskedChars("")));
		TRUNK_STATES.put(112, unmask(toMaskedChars("")));
		TRUNK_STATES.put(104, unmask(toMaskedChars("")));
		TRUNK_STATES.put(105, unmask(toMaskedChars("")));
		TRUNK_STATES.put(106, unmask(toMaskedChars("")));
		TRUNK_STATES.put(107, unmask(toMaskedChars("")));
		TRUNK_STATES.put(109, unmask(toMaskedChars("")));
		TRUNK_STATES.put(110, unmask(toMaskedChars("")));
		TRUNK_STATES.put(113, unmask(toMaskedChars("")));
	}	
	
	/**
	 * Set from outside through setOnDeathThrone; reinitializIfNecessary resets the voice object
	 * while it is set and then clears it.
	 */
	private boolean onDeathThrone;
	/**
	 * Counts resets done by reinitializIfNecessary. It is never decreased, so reinitializations
	 * add up over the object's whole life.
	 */
	private int onDeathThroneCount;	


	/**
	 * Only stores the inbound collaborators. No line resources are opened until initialize runs,
	 * and the device engine arrives later through setDeviceEngine.
	 */
	public LineWrapper(InboundTaskFacilitator inboundFacalitator, PstnInboundTaskFactory inboundFactory) {
		this.inboundFacalitator = inboundFacalitator;
		this.inboundFactory = inboundFactory;
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
			}
		});		
	}

	/**
	 * Calls release when the object is collected. release is harmless after an explicit release,
	 * because each object it frees has already been nulled and is skipped.
	 */
	@Override
	protected void finalize () throws Throwable {
		release();
		super.finalize();
	} 

	/**
	 * The order of steps matters. Settings come first because the virtual-phone flag comes from
	 * them, profiles come before the real-line check, and the virtual object precedes the voice
	 * object because validateVoice needs both. The voice object also precedes TTS and ASR because
	 * isTtsSupported calls validateVoice. If any step throws after the pause below, the line stays
	 * PAUSED.
	 */
	@Override
	public void initialize(int lineNumber) {
		// For example, 0 or -1 is rejected here, before any state changes.
		if(lineNumber <= 0) {
			throw new TelviRoInvalidArgumentException(STRINGS[91] + lineNumber + STRINGS[98]);
		}

		setLineNumber(lineNumber);
		// While the state is PAUSED, incomingCall rejects calls that arrive before setup finishes.
		setPauseState(PauseState.PAUSED.ordinal());	//paused while initializing

		// Ensure the ComJni Dll has been loaded
		if(!Dll.isLoaded()) {
			showDebug(STRINGS[99]);
			Dll.runRoyaltyFree(643521856L);
			showDebug(STRINGS[95]);
		}

		//read the configuration from the node
		extractLineSetting(lineNumber);
		
		// getPhoneSetting throws TelviRoUninitializedException unless setPhoneSetting ran before
		// initialize, and extractLineSetting just above already relies on that.
		showDebug(STRINGS[92]);
		setUsingVirtualPhone(getPhoneSetting().getUseVirtualPhone());

		//each profile is initialized from the same configuration path
		setTopazProfile(new TopazProfile());
		// All three profiles read the same path, built from the install directory and two table
		// entries joined by the FS separator.
		final String FS = System.getProperty(STRINGS[100]);
		getTopazProfile().initialize(getPhoneInstallDir() + FS + STRINGS[90] + FS + STRINGS[89]);

		setGlobalCallProfile(new GlobalCallProfile());
		getGlobalCallProfile().initialize(getPhoneInstallDir() + FS + STRINGS[90] + FS + STRINGS[89]);

		setRegistryProfile(new RegistryProfile());
		getRegistryProfile().initialize(getPhoneInstallDir() + FS + STRINGS[90] + FS + STRINGS[89]);


		// Real lines need the profile to report support for them; the virtual phone skips this
		// check.
		if(!isUsingVirtualPhone() && !getTopazProfile().isRealPhoneLinesSupported()) {
			throw new TelviRoUninitializedException(STRINGS[93]);			
		}

		if(isUsingVirtualPhone() && lineNumber != 1) {
			throw new TelviRoInvalidDataException(STRINGS[96] + lineNumber);
		}

		// The virtual object is created only when none exists yet. A repeated initialize reuses it
		// unless release has nulled it in between.
		if(isUsingVirtualPhone() && getVirtualObject() == null) {
			try {
				setVirtualObject(new VirtualObject());
				getVirtualObject().initialize();
			}
			catch(PhoneHalException pse) {
				throw new PhoneApiException(STRINGS[97] + pse.toString());
			}
		}

		// The voice language comes from the line's initial language before the voice object is
		// initialized. Any failure releases everything built so far and is rethrown as
		// PhoneApiException.
		try {
			setVoiceObject(new VoiceObject(this));
			String voiceLanguage = getHelper().findVoiceLanguage(getLineSetting().getInitialLanguage(), lang, getPhoneInstallDir());
			setVoiceObjectProperties(lineNumber);
			getVoiceObject().initialize(getPhoneSetting(),getLineSetting(), voiceLanguage, getGlobalCallProfile());
		}
		catch(Exception e) {
			release();
			throw new PhoneApiException(STRINGS[94] + e.toString());
		}

		
		// Only one speech path is built: the virtual phone gets a SpeechObject, and real lines get
		// a TTSObject set up from the per-line registry entries.
		if(isUsingVirtualPhone()) {
			//the virtual phone speaks through the SpeechObject
			setSpeechObject(new SpeechObject());
			getSpeechObject().initialize(getPhoneSetting());
		}
		else {		
			setTTSObject(new TTSObject(this));
			setTTSObjectProperties(lineNumber);
			getTTSObject().initialize(lineNumber,getPhoneSetting(),getTopazProfile());
		}

		if(isTtsSupported()) {
			getHelper().getDeviceEngine().logInfo(LogMessages.PHONE_TTS_SUPPORTED);
		}
		else {
			getLogProxy().logInfo(LogMessages.PHONE_TTS_NOT_SUPPORTED);
		}

		
		// ASR exists only on real lines, so on the virtual phone asrObject stays null and
		// isAsrSupported returns false.
		if(!isUsingVirtualPhone()) {
			setASRObject(new ASRObject());
			setASRObjectProperties(lineNumber);
			getASRObject().initialize(lineNumber,getPhoneSetting(),getTopazProfile());
		}

		if(isAsrSupported()) {
			getLogProxy().logInfo(LogMessages.PHONE_ASR_SUPPORTED);
		}
		else {
			getLogProxy().logInfo(LogMessages.PHONE_ASR_NOT_SUPPORTED);
		}

		// Calls are accepted only from this point on, because incomingCall rejects calls while
		// isPaused is true.
		setPauseState(PauseState.NOT_PAUSED.ordinal());	//now that we are initialized set the pause state to not paused
		showDebug(STRINGS[101]);		
	}
	

	/**
	 * Release the resources associated with our Topaz API lines and general resources anywhere.
	 */
	public void release() {
		// Frees TTS, speech, ASR, voice and virtual objects in that order and nulls each one, so a
		// second release does nothing. Errors from ending the virtual object are ignored so that
		// it is still nulled.
		if(getTTSObject() != null) {
			getTTSObject().release();
			setTTSObject(null);
		}

		if(getSpeechObject() != null) {
			getSpeechObject().release();
			setSpeechObject(null);
		}

		if(getASRObject() != null) {
			getASRObject().release();
			setASRObject(null);
		}

		if(getVoiceObject() != null) {
			getVoiceObject().release();
			setVoiceObject(null);
		}

		if(getVirtualObject() != null) {
			try {
				getVirtualObject().terminate();
			}
			catch(Exception e) {
			}
			setVirtualObject(null);
		}
		
		// Waits 250 ms before returning, even when nothing was there to release.
		sleep(250);
	}

	/**
	 * The counter is raised before the reset, and the flag is cleared only after reset succeeds.
	 * If reset throws ComJniException the flag stays set, so the next call tries again and counts
	 * again.
	 */
	public void reinitializIfNecessary() throws ComJniException {
		//if the topaz line is on death throne, then re-initialize it
		if(isOnDeathThrone()) {
			setOnDeathThroneCount(getOnDeathThroneCount() + 1);
			showWarn(STRINGS[18]);
			getVoiceObject().reset();
			setOnDeathThrone(false);
		}
	}
	

	/**
	 * For example, a count of 10 returns false and a count of 11 returns true.
	 */
	public boolean shouldPermanentRemovedFromResourceManager() {
		//the line is removed once it has been reinitialized more than the allowed number of times
		boolean remove = false;
		
		if(getOnDeathThroneCount() > MAX_ON_DEATH_THRONE) {
			remove = true;
		}
		
		return remove;
	}
	
	/**
	 * Reloads the line entry for the current line number from the current phone setting and passes
	 * it to the voice object if one exists. On real lines a TTS personality is applied only when
	 * the configured text is not empty. isTtsSupported throws if the voice object is not
	 * operational.
	 */
	@Override
	public void updateConfiguration() {
		showDebug(STRINGS[65]);
		extractLineSetting(getLineNumber());

		if(getVoiceObject() != null) {
			String voiceLanguage = getHelper().findVoiceLanguage(getLineSetting().getInitialLanguage(), lang, getPhoneInstallDir());
			getVoiceObject().updateConfiguration(getPhoneSetting(), getLineSetting(), voiceLanguage);
		}

		if(isTtsSupported()) {

			if(isUsingVirtualPhone()) {
				getSpeechObject().updateConfiguration(getPhoneSetting());
			}
			else {

				String ttsEnginePersonality = getPhoneSetting().getTtsEnginePersonality();
				if(ttsEnginePersonality.length() > 0) {
					setTtsPersonality(ttsEnginePersonality);
				}
			}							

		}
	}

	@Override
	public void answer() {
		showDebug(STRINGS[35]);
		validateVoice();
		getVoiceObject().answerCall();
	}

	/**
	 * Clears any stale pendingHangup before dialing, so a hangup from an earlier call cannot abort
	 * this one.
	 */
	public CallConnectResult callTransferTarget(String number) {
		showDebug(STRINGS[37] + number + STRINGS[11]);
		validateVoice();
		setPendingHangup(false);
		number = StringUtility.stripPhoneNumber(number);
		// A trailing two-character suffix whose first character is S or s is dropped. For example,
		// "5551234s1" has 's' at index 7 of 9 characters and becomes "5551234".
		if(number.length() > 2 && number.toUpperCase().charAt(number.length() - 2) == 'S') {
			number = number.substring(0, number.length() - 2);
		}		
		// An empty result, for example after stripping a number that had no digits, throws before
		// any dialing.
		if(number.length() == 0) {
			throw new PhoneApiException(STRINGS[12]);
		}
		try {
			showDebug(STRINGS[14] + number + STRINGS[16]);		
			getVoiceObject().callTransferTarget(number, getCallTimeout());
		}
		catch(PhoneHalException pse) {
			throw new PhoneApiException(STRINGS[10] + pse.toString());
		}

		// The result reflects only whether the voice object is connected after the transfer call:
		// connected gives MACHINE_DETECT and anything else gives NO_DIAL_TONE.
		if(getVoiceObject().isConnected()) {
			return CallConnectResult.MACHINE_DETECT;
		}
		else {
			return CallConnectResult.NO_DIAL_TONE; //for lack of a better error condition
		}
	}

	/**
	 * If the line is already connected, the digits go out as an extension and an empty number is
	 * accepted. Otherwise an empty number throws. Either way the voice object works out the result
	 * from the number it dialed.
	 */
	@Override
	public CallConnectResult call(String number, String options) {

		showDebug(STRINGS[15] + number + STRINGS[11]);
		validateVoice();
		setPendingHangup(false);
		number = StringUtility.stripPhoneNumber(number);
		if(number.length() > 2 && number.toUpperCase().charAt(number.length() - 2) == 'S') {
			number = number.substring(0, number.length() - 2);
		}		
		//already on the phone? then send the digits as an extension
		if(!getVoiceObject().isConnected()) {
			if(number.length() == 0) {
				throw new PhoneApiException(STRINGS[12]);
			}
			try {
				showDebug(STRINGS[14] + number + STRINGS[16]);		
				getVoiceObject().call(number, getCallTimeout());
			}
			catch(PhoneHalException pse) {
				throw new PhoneApiException(STRINGS[10] + pse.toString());
			}
		}
		else {
			try {
				showDebug(STRINGS[14] + number + STRINGS[16]);		
				getVoiceObject().callExtension(number, getCallTimeout());
			}
			catch(PhoneHalException pse) {
				throw new PhoneApiException(STRINGS[13] + pse.toString());
			}
		}

		return getVoiceObject().getCallProgressResult(number);
	}

	/**
	 * Behaves exactly like call, so on an idle line the digits dial a new call rather than an
	 * extension.
	 */
	@Override
	public CallConnectResult callExtension(String number) { 
		return call(number, null);
	}

	@Override
	public void pickup() {		
		showDebug(STRINGS[44]);
		validateVoice();
		getVoiceObject().pickup();
	}


	@Override
	public void flash() {		
		showDebug(STRINGS[70]);
		validateVoice();
		getVoiceObject().flash();
	}	
	

	/**
	 * Disconnects the phone line from the caller; a pending pause becomes an actual pause.
	 */
	@Override
	@SuppressExceptionLogging
	public void hangup() {
		// The compareAndSet turns a pending pause into a real pause and leaves NOT_PAUSED alone.
		// It runs before the line drops, so a call offered right after the hangup already sees the
		// line paused.
		showDebug(STRINGS[56]);
		validateVoice();
		compareAndSetPauseState(PauseState.PAUSE_PENDING.ordinal(), PauseState.PAUSED.ordinal());
		getVoiceObject().hangup();
	}	

	/**
	 * Clears digits already pressed in Phone line that are buffered as a result of getDTMF
	 */
	@Override
	public void clearDTMF() {

		// Clears the digits in the hardware and the local buffer, and blanks the virtual key
		// display; display failures are ignored so clearing still finishes.
		showDebug(STRINGS[36]);
		validateVoice();
		getVoiceObject().clearDigits();
		if(dtmfBuffer.length() > 0) {
			dtmfBuffer = new StringBuffer();
		}
		if(isUsingVirtualPhone()) {
			try {
				String[] keyDisplay = { "" };		
				getVirtualObject().setKeyDisplay(keyDisplay);
			}
			catch(PhoneHalException pse) {
			}
		}
	}		


	/**
	 * peeks at digits stored in local phone cache that arrived at the Topaz layer
	 */
	@Override
	public String peekDTMF() {
		// Moves pending hardware digits into dtmfBuffer without using them up, so repeated peeks
		// add up and the next getDTMF returns them. The debug text shows the buffer as it was
		// before this pull.
		showDebug(STRINGS[84] + dtmfBuffer.toString() + STRINGS[16]);
		validateVoice();
		getDtmfFromHardwareBuffer();
		return dtmfBuffer.toString();
	}

	/**
	 * Digits are gathered in dtmfBuffer. A real line polls the hardware; the virtual phone asks
	 * the voice object for the remaining count. The result is then cut at the first stop tone or
	 * at maxTones, and the rest stays buffered. The last validateConnection makes a hangup during
	 * collection throw PhoneHangupException instead of returning partial digits.
	 */
	@Override
	public String getDTMF(int maxTones, int maxSecondsBetweenTones, String stopTones) {
		showDebug(STRINGS[61]);
		validateVoice();
		validateConnection();
		getDtmfFromHardwareBuffer();

		if(!isUsingVirtualPhone()) {
			// If the buffer already holds a stop tone, polling is skipped altogether. If maxTones
			// is 0, the loop below never runs.
			if(getHelper().findStopTone(dtmfBuffer.toString(), stopTones) == -1) {
				int noDigitTimer = 0;
				//poll the hardware buffer every 250ms until enough tones, a stop tone or a hang up
				while(maxTones > dtmfBuffer.length()) {
					getDtmfFromHardwareBuffer();	
					// A disconnect ends polling early, and the final validateConnection then turns
					// it into PhoneHangupException.
					if(!isConnected() || getHelper().findStopTone(dtmfBuffer.toString(), stopTones) >= 0) {
						break;
					}
					sleep(250);
					noDigitTimer++;
					// The counter goes up on every 250 ms pass. With maxSecondsBetweenTones 5 the
					// limit is 20, so the throw comes on pass 21, after about 5.25 s of waiting,
					// and the digits collected so far are cleared.
					if(noDigitTimer > (4 * maxSecondsBetweenTones)) {
						clearDTMF();
						throw new PhoneTimeoutException(STRINGS[60]);
					}
				}
			}
		}
		else if(isConnected() && maxTones > dtmfBuffer.length()) {
			try {
				// Requests only the digits still missing. For example, with maxTones 4 and "1"
				// buffered it asks for 3.
				String lookAheadDigits = getVoiceObject().getVirtualPhoneDigits(maxTones - dtmfBuffer.length(), maxSecondsBetweenTones, stopTones);
				showDebug(STRINGS[63] + lookAheadDigits + STRINGS[16]);

				dtmfBuffer.append(lookAheadDigits);

				try {
					//if all digits returned
					if(lookAheadDigits.length() >= dtmfBuffer.length()) {
						String keyDisplay[] = { "" };
						getVirtualObject().setKeyDisplay(keyDisplay);
					}
					else {
						String keyDisplay[] = { dtmfBuffer.substring(lookAheadDigits.length()) };
						getVirtualObject().setKeyDisplay(keyDisplay);
					}
				}
				catch(PhoneHalException pse) {
					showDebug(STRINGS[64] + pse.toString());
				}
			}
			catch(PhoneHalException pse) {
				throw new PhoneApiException(STRINGS[62] + pse.toString());
			}
		}

		String returnBuffer = dtmfBuffer.toString();
		// The buffer is emptied here and then refilled only with what the trimming below carries
		// over to the next call.
		dtmfBuffer = new StringBuffer();

		//strip off stop tone and any characters beyond the first stop tone, 
		//keeping them buffered for the next call
		if(maxTones > 0) {
			// For example, with stopTones "#", maxTones 5 and the buffer "12#34", the call returns
			// "12" and keeps "34". With no stop tone, maxTones 4 and "123456", it returns "1234"
			// and keeps "56". maxTones 0 returns everything without trimming.
			int stopTonePosition = getHelper().findStopTone(returnBuffer, stopTones);
			if(stopTonePosition>=0) {
				String clearTrail = returnBuffer.substring(stopTonePosition + 1);
				dtmfBuffer.append(clearTrail);
				returnBuffer = returnBuffer.substring(0, stopTonePosition);
			}
			else if(maxTones < returnBuffer.length()) {
				dtmfBuffer.append(returnBuffer.substring(maxTones));
				returnBuffer = returnBuffer.substring(0, maxTones);		
			}
		}

		//now clear the Phone keypad, assuming no more incoming digits will come in
		try {
			// Hardware digits are cleared only when nothing was carried over.
			if(dtmfBuffer.length() == 0) {
				getVoiceObject().clearDigits();
			}
			if(isUsingVirtualPhone()) {
				String keyDisplay[] = { "" };
				getVirtualObject().setKeyDisplay(keyDisplay);
			}
		}
		catch(PhoneHalException pse) {
		}

		validateConnection();

		return returnBuffer;
	}


	/**
	 * Each letter takes two key presses, so maxCharacters 3 asks getDTMF for up to 6 digits. Each
	 * pair is mapped by the helper, and a pair that maps to 0 throws PhoneApiException.
	 */
	@Override
	public String getAlpha(int maxCharacters, int maxSecondsBetweenTones, String stopTones) {

		StringBuffer alphaBuffer = new StringBuffer();

		showDebug(STRINGS[107]);
		validateVoice();
		validateConnection();
		
		//two keys are pressed for each letter character
		String alphaString = getDTMF(maxCharacters * 2, maxSecondsBetweenTones, stopTones);
			
		for(int digitPosition = 0; digitPosition < alphaString.length(); digitPosition+=2) {
			char alphaChar = getHelper().getAlphaNumericChar(alphaString.charAt(digitPosition), alphaString.charAt(digitPosition + 1));
			if(alphaChar == 0) {
				throw new PhoneApiException(STRINGS[106]);
			}
			else {
				alphaBuffer.append(alphaChar);
			}				
		}

		validateConnection();

		return alphaBuffer.toString();

	}

	@Override
	public boolean play(PlayType playType, String play, String playTypeOption) {
		//shortcut with a false value indicating we do not wait for Play
		return play(playType, play, playTypeOption, false);
	}


	@Override
	public boolean play(PlayType playType, String play, String playTypeOption, boolean blockCalls) {
		return play(playType, play, playTypeOption, null, getLanguage(), blockCalls);
	}

	/**
	 * Passes symbolicName through and uses the voice object's current language.
	 */
	@Override
	public boolean play(PlayType playType, String play, String playTypeOption, String symbolicName, boolean blockCalls) {
		return play(playType, play, playTypeOption, symbolicName, getLanguage(), blockCalls);		 
	}

	/**
	 * The domain argument goes into the symbolicName position of the full play method.
	 */
	@Override
	public boolean play(PlayType playType, String play, String playTypeOption, String domain, String language) {
		//shortcut with a false value indicating we do not wait for Play
		return play(playType, play, playTypeOption, domain, language, false);
	}


	@Override
	public void loopPlay(PlayType playType, String play, String playTypeOption) {
	}

	@Override
	public void asynchSpecialPlay(PlayType playType, String play, String playTypeOption) {
	}

	/**
	 * Returns false only when a MESSAGE recording is missing. It returns true after each early
	 * skip: buffered digits, empty text other than DATE, or a virtual phone without the needed
	 * tech type. Any failure inside the switch, including a PhoneApiException, is wrapped again
	 * with the play type and text. The connection checks before and after the switch are outside
	 * that wrapper, so a hangup there escapes as PhoneHangupException.
	 */
	@Override
	@SuppressExceptionLogging
	public boolean play(PlayType playType, String play, String playTypeOption, String symbolicName, 
			String language, boolean blockCalls) {

		boolean returnValue = true;

		showDebug(STRINGS[81] + playType + STRINGS[27] + play + 
				STRINGS[77] + playTypeOption + STRINGS[28]);

		validateVoice();
		// DTMF plays skip the connection check both before and after playing.
		if(!playType.equals(PlayType.DTMF)) {
			validateConnection();
		}

		//buffered keypresses skip the play
		if(dtmfBuffer.length() > 0) {
			showDebug(STRINGS[75] + dtmfBuffer.toString() + STRINGS[82]);
			return returnValue;
		}

		// An empty DATE text is allowed through because it means the current date and time.
		if(play.length()==0 && !playType.equals(PlayType.DATE)) {
			showDebug(STRINGS[79]);
			return returnValue;
		}

		if(isUsingVirtualPhone() && !getTopazProfile().isTechTypeSupported(STRINGS[74])) {
			getLogProxy().logError(LogMessages.PHONE_NO_WAVE_RESOURCE, STRINGS[76] + playType);
			return returnValue;
		}

		try {

			switch(playType) {
			case TTS:
				playTTS(play, blockCalls, language);
				break;
			case PHRASE:
			case NAME:
			case MESSAGE:
				returnValue = playPhrase(play, playTypeOption, playType, symbolicName, language, blockCalls);
				break;
			case CHARACTERS:
				playCharacters(play, blockCalls);
				break;
			case NUMBER:
				playInteger(play, blockCalls);
				break;
			case MONEY:
				playMoney(play, blockCalls);
				break;
			case ORDINAL:
				playOrdinal(play, blockCalls);
				break; 
			// A text that is entirely a number is taken as epoch milliseconds, so "0" plays 1
			// January 1970 UTC. Any other text is parsed with the default locale's FULL date-time
			// format, and if that fails the text is spoken through playTTS. The break then leaves
			// the switch without playing recordings.
			case DATE:
				try {
					Date dateToPlay;

					if(play.length()>0) {
						dateToPlay = convertEpochValueStringToDate(play);

						if(dateToPlay==null) {
							// not a long value, so try to parse date
							DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
							try {
								dateToPlay = dateFormat.parse(play);
							} catch (ParseException e) {
								//attempt to have it spoken all the same if not Date
								playTTS(play, blockCalls, language);
								break;
							}
						}
					}
					else {
						// empty string --> use current date/time
						dateToPlay = new Date();
					}

					// A null time zone becomes the default zone inside playDateWithRecordings.
					playDateWithRecordings(dateToPlay, null, playTypeOption, symbolicName, language, blockCalls);
				}
				catch(Exception e) {					
					throw new PhoneApiException(STRINGS[39] + e.toString());
				}
				break;
			case DTMF:
				playDigits(play, blockCalls);
				break;
			default:
				throw new PhoneApiException(STRINGS[80] + playType + STRINGS[83]);
			}

		}
		catch(Exception e) {
			throw new PhoneApiException(STRINGS[78] + playType + STRINGS[73] + play + STRINGS[48] + e.toString());
		}

		if(!playType.equals(PlayType.DTMF)) {
			validateConnection();
		}

		return returnValue;
	}

	@Override
	public boolean stopPlay() {
		return false;
	}

	/**
	 * Returns null for any text Long.parseLong rejects, for example "12/01", and logs a warning.
	 * Negative numbers such as "-1000" are accepted as instants before the epoch.
	 */
	@SuppressExceptionLogging
	private Date convertEpochValueStringToDate(String play) {
		Date dateToPlay;
		try {
			long dateTime = Long.parseLong(play);
			// it's a long
			dateToPlay = new Date(dateTime);
		} catch (NumberFormatException e) {
			// not a long value
			getLogProxy().logWarn(LogMessages.PHONE_FAILED_TO_PARSE_LONG);
			dateToPlay = null;
		}
		return dateToPlay;
	}


	@Override
	public void playDate(java.util.Date theDateTime, java.util.TimeZone theTimeZone, String dateTimePlayMode, boolean performAsynchronously) {
		playDate(theDateTime, theTimeZone, dateTimePlayMode, null, getLanguage(), performAsynchronously);
	}

	/**
	 * The connection is not checked before playing, and the check after playing sits inside the
	 * try, so a hangup is reported as PhoneApiException here rather than PhoneHangupException.
	 */
	@Override
	@SuppressExceptionLogging
	public void playDate(java.util.Date theDateTime, java.util.TimeZone theTimeZone, String dateTimePlayMode, String symbolicName, 
			String language, boolean performAsynchronously) {
		try {
			showDebug(STRINGS[110] + theDateTime + STRINGS[111] + 
					dateTimePlayMode + STRINGS[28]);

			validateVoice();

			if(dtmfBuffer.length() > 0) {
				showDebug(STRINGS[75] + dtmfBuffer.toString() + STRINGS[82]);
				return;
			}

			if(isUsingVirtualPhone() && !getTopazProfile().isTechTypeSupported(STRINGS[74])) {
				getLogProxy().logError(LogMessages.PHONE_NO_WAVE_RESOURCE, STRINGS[109]);
				return;
			}

			playDateWithRecordings(theDateTime, theTimeZone, dateTimePlayMode, symbolicName, language, performAsynchronously);

			validateConnection();
		}
		catch(Exception e) {
			String errorMessage = STRINGS[78] + theDateTime + STRINGS[73] + dateTimePlayMode + STRINGS[48] + e.toString(); 
			throw new PhoneApiException(errorMessage);
		}
	}

	/**
	 * Passes null for both recording name and language, so the full method falls back to the
	 * default recording name.
	 */
	@Override
	public String getASR(String sGrammarOrAudioFlag, String sGrammarFile) {
		return getASR(sGrammarOrAudioFlag, sGrammarFile, null, null);
	}

	/**
	 * Returns an empty string when ASR is missing, which is always the case on the virtual phone.
	 * Otherwise it picks the latest recording of the base name, which must exist. It also needs an
	 * existing grammar file when the flag matches STRINGS[31], ignoring case. recognize gets the
	 * grammar name as passed, untrimmed, together with the trimmed path resolved as a File.
	 */
	@Override
	public String getASR(final String grammarOrAudioFlag, final String grammarFile, final String asrRecordingName, final String language) {
		String asrResult = "";

		showDebug(STRINGS[30] + grammarOrAudioFlag + STRINGS[27] + grammarFile + STRINGS[28]);

		validateVoice();
		validateConnection();

		if(!isAsrSupported()) {
			getLogProxy().logInfo(LogMessages.PHONE_ASR_NOT_SUPPORTED);
			return asrResult;
		}

		String sASRRecordingBaseName = asrRecordingName;

		// Both null and empty names fall back to STRINGS[22], the same name record plays as a
		// prompt on the virtual phone.
		if(sASRRecordingBaseName == null || sASRRecordingBaseName.length() == 0) {
			sASRRecordingBaseName = STRINGS[22];
		}

		String sRecordingToUseFileName = PhoneDatastore.findLatestRecording(makeRecordingFilePath(PlayType.PHRASE, sASRRecordingBaseName, language));

		File fileRecordingForASR = new File(sRecordingToUseFileName);
		if(!fileRecordingForASR.exists()) {
			throw new PhoneApiException(STRINGS[29] + sRecordingToUseFileName + STRINGS[16]);
		}

		File grammarDocumentFile = null;

		//a grammar file must be given and exist when recognition uses a grammar
		if(grammarOrAudioFlag.equalsIgnoreCase(STRINGS[31])) {

			if(grammarFile == null || grammarFile.trim().length() == 0) {
				throw new PhoneApiException(STRINGS[25]);
			}

			String sGrammarFileFullPath = PhoneDatastore.makeGrammarFilePath(getPhoneInstallDir(), grammarFile.trim());

			grammarDocumentFile = new File(sGrammarFileFullPath);
			if(!grammarDocumentFile.exists()) {
				throw new PhoneApiException(STRINGS[26] + sGrammarFileFullPath + STRINGS[16]);
			}				
		}

		asrResult = getASRObject().recognize(grammarOrAudioFlag, grammarFile, 
				sRecordingToUseFileName, grammarDocumentFile);

		validateConnection();

		return asrResult;
	}

	@Override
	public void record(PlayType playType, String recordingName, String symbolicName, int maxDurationInSeconds, boolean performAsynchronously) {
		record(playType, recordingName, symbolicName, maxDurationInSeconds, performAsynchronously, getLanguage());
	}

	/**
	 * Digits are cleared before and after recording, so keys pressed to stop the recording are not
	 * returned by a later getDTMF. The file name is lowercased for the path, and findNextRecording
	 * picks the next free file. The engine hears about the recording only when the file can be
	 * read back.
	 */
	@Override
	public void record(PlayType playType, String recordingName, String symbolicName, 
			int maxDurationInSeconds, boolean performAsynchronously, String language) {
		showDebug(STRINGS[23] + recordingName + STRINGS[11]);

		validateVoice();
		validateConnection();
		clearDTMF();

		//on the virtual phone the record mode prompt is played first when it exists
		if(isUsingVirtualPhone() && isRecording(PlayType.PHRASE, STRINGS[22])) {
			// clearDTMF has just emptied the buffer, so the check in play that skips on buffered
			// digits cannot suppress this prompt.
			play(PlayType.PHRASE, STRINGS[22], "");
		}

		// Creates the domain directory before the file name is chosen.
		PhoneDatastore.makeRecordingDomainDir(getPhoneInstallDir(), symbolicName, language, playType);
		String outputFile = PhoneDatastore.findNextRecording(makeRecordingFilePath(playType, recordingName.toLowerCase(), symbolicName, language));

		try {
			getVoiceObject().record(outputFile, maxDurationInSeconds, performAsynchronously);

			//inform the engine about the new recording
			byte[] recordedData = PhoneDatastore.retrieveResourceFromFile(outputFile);
			if(recordedData != null) {
				sendResourceChangedMessage(PhoneDatastore.makeResourceIdentifier(playType, getResourceSetType(playType), recordingName, symbolicName), recordedData);
			}
		}
		catch(PhoneHalException pse) {
			throw new PhoneApiException(STRINGS[21] + pse.toString());
		}

		clearDTMF();

		validateConnection();

	}

	/**
	 * The language is first mapped by the helper to an installed voice language; a failure in the
	 * voice object is rethrown with the requested name.
	 */
	@Override
	public void setLanguage(String language) {
		showDebug(STRINGS[49] + language + STRINGS[11]);
		validateVoice();
		String voiceLanguage = getHelper().findVoiceLanguage(language, lang, getPhoneInstallDir());

		try {
			getVoiceObject().setVoiceLanguage(voiceLanguage);
		}
		catch(PhoneHalException pse) {
			throw new PhoneApiException(STRINGS[50] + language + STRINGS[48] + pse.toString());
		}
	}


	/**
	 * updateConfiguration calls this only for real lines, where initialize created a TTS object;
	 * the personality is applied only when TTS reports support.
	 */
	@Override
	public void setTtsPersonality(String ttsEnginePersonality) {

		showDebug(STRINGS[117] + ttsEnginePersonality + STRINGS[11]);
		validateVoice();

		//only set when TTS has been initialized
		if(getTTSObject().isTTSSupported()) {
			try {
				getTTSObject().setTtsPersonality(ttsEnginePersonality);
			}
			catch(PhoneHalException pse) {
				throw new PhoneApiException(STRINGS[116] + ttsEnginePersonality + STRINGS[48] + pse.toString());
			}
		}
	}

	@Override
	public String getCallConnectResultDescription() {
		validateVoice();
		return getVoiceObject().getConnectResultText();
	}

	/**
	 * During a call the pause waits for hangup by becoming PAUSE_PENDING; a line that is already
	 * PAUSED is left as it is. An idle line is taken off hook with pickup and paused at once, so
	 * incomingCall rejects calls while it stays off hook.
	 */
	@Override
	public void pause() {
		showDebug(STRINGS[58]);
		validateVoice();

		//on an active call the pause takes effect at hang up
		if(isOffhook()) {
			if(isPaused()) {
				return;
			}
			setPauseState(PauseState.PAUSE_PENDING.ordinal());
			return;
		}

		pickup();
		setPauseState(PauseState.PAUSED.ordinal());
	}

	/**
	 * An off-hook line is hung up first, which ends any call in progress and turns a pending pause
	 * into PAUSED briefly before the state is set to NOT_PAUSED.
	 */
	@Override
	public void resume() {
		showDebug(STRINGS[45]);
		validateVoice();
		if(isOffhook()) {
			hangup();
		}
		setPauseState(PauseState.NOT_PAUSED.ordinal());
	}

	/**
	 * PAUSE_PENDING still counts as not paused, so calls are accepted until the hangup completes
	 * the pause.
	 */
	@Override
	public boolean isPaused() {			
		return isPauseState(PauseState.PAUSED.ordinal());		
	}

	/**
	 * Only logs the name and value after checking the voice object.
	 */
	@Override
	public void setParameter(String parameterName, Object parameterData) {
		showDebug(STRINGS[51] + parameterName + STRINGS[52] + parameterData + STRINGS[11]);
		validateVoice();
	}

	@Override
	public Object getParameter(String parameterName) {
		String returnValue = "";
		showDebug(STRINGS[20]);
		validateVoice();
		return returnValue;
	}

	/**
	 * Returns the # of this line. 1-based enumeration: 1, 2, 3,...
	 */
	@Override
	public int getLineNumber() {
		return lineNumber;
	}


	/**
	 * Throws through validateVoice when the voice object is missing or not operational, so it
	 * cannot be used to probe an uninitialized line. On the virtual phone the SpeechObject
	 * decides; on real lines the TTSObject decides.
	 */
	@Override
	public boolean isTtsSupported() {
		validateVoice();
		
		if(isUsingVirtualPhone()) {
			return getSpeechObject() == null ? false : getSpeechObject().isTTSSupported();
		}
		
		return getTTSObject() == null ? false : getTTSObject().isTTSSupported();
	}

	@Override
	public boolean isAsrSupported() {
		validateVoice();
		return getASRObject() == null ? false : getASRObject().isASRSupported();
	}

	/**
	 * A voice object failure is logged and reported as on hook (false), so pause and resume then
	 * behave as on an idle line.
	 */
	@Override
	public boolean isOffhook() {
		validateVoice();
		boolean offhook = false;
		try {
			offhook = getVoiceObject().isOffhook();			
		}
		catch(PhoneHalException pse) {
			showDebug(STRINGS[68] + pse.toString());
		}
		return offhook;
	}

	/**
	 * Waits for silence on the line; returns false on failure or when the timeout elapsed.
	 */
	@Override
	@SuppressExceptionLogging
	public boolean waitForSilence(int requiredSilencePeriod, int timeoutPeriod) {
		// Also returns false when the measured time reaches timeoutPeriod, counted in
		// milliseconds, even if the voice object returned normally. For example, timeoutPeriod
		// 3000 with 3000 ms elapsed gives false. No validateVoice check is made here.
		boolean returnValue = true;

		long time1 = System.currentTimeMillis();
		try {
			getVoiceObject().waitForSilence(requiredSilencePeriod, timeoutPeriod);
		}
		catch(Exception pse) {
			showError(STRINGS[47] + pse.getMessage());
			returnValue = false;
		}

		if((System.currentTimeMillis() - time1)>=timeoutPeriod) {
			returnValue = false;
		}

		return returnValue;
	}

	@Override
	public boolean isRecording(PlayType playType, String name) {
		return isRecording(playType, name, null, getLanguage());
	}

	@Override
	public boolean isRecording(PlayType playType, String name, String symbolicName) {
		return isRecording(playType, name, symbolicName, getLanguage());
	}

	/**
	 * Only PHRASE, NAME and MESSAGE can return true, and only when the latest recording file
	 * exists. Every other play type returns false, and errors are rethrown as PhoneApiException.
	 */
	@Override
	public boolean isRecording(PlayType playType, String name, String symbolicName, String language) {
		boolean returnValue = false;
		validateVoice();

		try {
			switch(playType) {
			case PHRASE:
			case NAME:
			case MESSAGE:							
				String sRecordingToDeleteName = PhoneDatastore.findLatestRecording(makeRecordingFilePath(playType, name, symbolicName, language));
				File expectedPhrase = new File(sRecordingToDeleteName);
				if(expectedPhrase.exists()) {
					returnValue = true;
				}
				break;
			default:
				break;
			}
		}
		catch(Exception pse) {
			throw new PhoneApiException(STRINGS[115] + playType + STRINGS[73] + name + STRINGS[48] + pse.toString());
		}

		return returnValue;
	}

	@Override
	public void deleteRecording(String recordingName, PlayType playType, String symbolicName, String language) {
		boolean deletedRecordingFile = false;

		//delete the recording together with every file matching its name
		String fullInputFilePath = makeRecordingFilePath(playType, recordingName, symbolicName, language);

		// The directory is the recording path's parent, and the filter is built from the
		// recording's file name; dirFile.list returns null when the directory cannot be read, and
		// nothing is deleted then.
		File fRecording = new File(fullInputFilePath);
		File dirFile = new File(fRecording.getParent());
		String[] deleteFileList = dirFile.list(new FileItemFilter(fRecording.getName()));
		if(deleteFileList!=null && deleteFileList.length > 0) {
			for(int x =0;x<deleteFileList.length;x++) {
				File deleteFile = new File(dirFile.getPath(), deleteFileList[x]);
				deleteFile.delete();
			}

			deletedRecordingFile = true;
		}

		// If we've deleted the file, we need to inform the engine that it's missing.
		if (deletedRecordingFile) {
			// A null value in the message marks the resource as removed. It is sent only when
			// matching files were found.
			sendResourceChangedMessage(PhoneDatastore.makeResourceIdentifier(playType, getResourceSetType(playType, language), recordingName.toLowerCase(), symbolicName), null);
		}
	}

	@Override
	public void releaseResource() {
	}


	@Override
	public PhoneCallService cloneSettings() {
		return null;
	}

	/**
	 * Designates whether the line has a call established from or to a phone
	 * 
	 * @return boolean designates the connected state of the line
	 */
	@Override
	public boolean isConnected() {
		// Used by validateConnection and by the polling in getDTMF. A voice object failure becomes
		// PhoneApiException and is not reported as disconnected.
		try {
			return getVoiceObject().isConnected();
		}
		catch(PhoneHalException pse) {
			throw new PhoneApiException(STRINGS[105] + pse.toString());
		}
	}


	@Override
	public void setCheckVoice(boolean checkVoice) {
	}

	@Override
	public boolean isSIP() {
		return false;
	}

	@Override
	public boolean isPSTN() {
		return true;
	}
	
	@Override
	public TransferResult transfer(String phoneNumber){
		TransferResult transferResult = getVoiceObject().blindTransfer(phoneNumber);
		return transferResult;
	}
	
	
	@Override
	public TransferResult transfer(PhoneCallService differentLine){
		TransferResult transferResult = getVoiceObject().consultativeAttendedTransfer();
		return transferResult;
	}
	
	public TransferResult attendedTransfer(String number){
		TransferResult transferResult = getVoiceObject().attendedTransfer(number);
		return transferResult;
	}
	
	@Override
	public boolean hold(){
		return getVoiceObject().hold();		
	}
	
	@Override
	public boolean unhold(){
		return getVoiceObject().unhold();	
	}

	/**
	 * Gives the voice object's current language to every overload that takes no language; a
	 * failure is rethrown as PhoneApiException.
	 */
	private String getLanguage() {		
		String language = "";  
		try {
			language = getVoiceObject().getVoiceLanguage();
		}
		catch(PhoneHalException e) {
			throw new PhoneApiException(STRINGS[59] + e.toString());
		}
		return language;
	}

	/**
	 * Uses the line's initial language, or else the engine default. It returns false without
	 * changing the voice object when both are empty, and also when setting the language fails.
	 * incomingCall ignores the result.
	 */
	@SuppressExceptionLogging
	private boolean setInitialLanguage() {
		boolean returnValue = true;

		String initialLanguage = getLineSetting().getInitialLanguage();
		if (StringUtility.isEmptyString(initialLanguage)) {
			initialLanguage = getPhoneSetting().getDefaultInitialLanguage();

			if (StringUtility.isEmptyString(initialLanguage)) {
				returnValue = false;
			}
		}

		if (returnValue) {
			String voiceLanguage = getHelper().findVoiceLanguage(initialLanguage, lang, getPhoneInstallDir());
			try {
				getVoiceObject().setVoiceLanguage(voiceLanguage);
			}
			catch(PhoneHalException e) {
				returnValue = false;
			}
		}
		return returnValue;
	}


	
	/**
	 * The voice object must exist and be operational. On the virtual phone the virtual object must
	 * also exist and answer whoIs; each failure gives its own message.
	 */
	private void validateVoice() {
		if(getVoiceObject() == null || getVoiceObject().isOperational() == false) {
			throw new PhoneApiException(STRINGS[88]);
		}
		if(isUsingVirtualPhone()) {
			if(getVirtualObject() == null) {
				throw new PhoneApiException(STRINGS[87]);
			}
			try {
				getVirtualObject().whoIs();
			}
			catch(PhoneHalException pse) {
				throw new PhoneApiException(STRINGS[86]);                    
			}
		}
	}

	private void validateConnection() {
		// Because of compareAndSet, only the first caller after callerHangUp hangs up. After that
		// isConnected is false, so this and later checks throw PhoneHangupException.
		if(compareAndSetPendingHangup(true, false)) {
			hangup();
		}
		if(!isConnected()) {
			throw new PhoneHangupException(STRINGS[43]);
		}		
	}


	/**
	 * A voice object failure is logged and the buffer is left unchanged, so callers go on with the
	 * digits they already have.
	 */
	private void getDtmfFromHardwareBuffer() {
		//get the digits from the phone hal		
		try {
			dtmfBuffer.append(getVoiceObject().getPendingDigits());			
		}
		catch(PhoneHalException pse) {
			showDebug(STRINGS[69] + pse.toString());
		}
	}


	/**
	 * Uses the voice object's current language.
	 */
	private String makeRecordingFilePath(PlayType playType, String recordingName, String symbolicName) {
		return makeRecordingFilePath(playType, recordingName, symbolicName, getLanguage());
	}

	private String makeRecordingFilePath(PlayType playType, String recordingName, String symbolicName, String language) {
		return PhoneDatastore.makeRecordingFilePath(getPhoneInstallDir(), playType, recordingName, symbolicName, language);
	}


	private ResourceSetType getResourceSetType(PlayType playType) {
		return getResourceSetType(playType, getLanguage());
	}

	private ResourceSetType getResourceSetType(PlayType playType, String language) {
		return PhoneDatastore.getResourceSetType(playType, language);
	}


	/**
	 * On the virtual phone the text becomes a speech file that is played and kept in tempTTSFile
	 * until asyncComplete deletes it. Real lines speak through the TTSObject. Without TTS support
	 * the text is spelled out character by character.
	 */
	private void playTTS(String play, boolean blockCalls, String language) throws PhoneApiException {
		if(isUsingVirtualPhone() && isTtsSupported()) {
			File speechFile = getSpeechObject().textToSpeech(play);
			//Track the file for removal once the play completes
			setTempTTSFile(speechFile);
			getVoiceObject().playFile(speechFile.getAbsolutePath(), blockCalls);
		}
		else if(!isUsingVirtualPhone() && isTtsSupported()) {
			getTTSObject().speak(play, blockCalls, language);
		}
		else {
			//without TTS the text is spelled out
			showDebug(STRINGS[19]);
			playCharacters(play, blockCalls);
		}
	}
	
	/**
	 * Plays the time portion of the date/time combination.
	 */
	@SuppressExceptionLogging
	private void playTime(java.util.Date theDateTime, java.util.TimeZone theTimeZone, String dateTimePlayMode, boolean blockCalls)
	throws PhoneHalException {
		// A null zone becomes the default zone. Hour, minute and second are each formatted in that
		// zone and parsed to int; whether seconds are kept depends on the play mode. Any failure
		// is rethrown as PhoneApiException.
		try {
			if (theTimeZone == null) {
				theTimeZone = TimeZone.getDefault();
			}

			DateFormat hourDateFormat = new SimpleDateFormat(STRINGS[104]);
			hourDateFormat.setTimeZone(theTimeZone);
			String hourValueText = hourDateFormat.format(theDateTime);
			int hourValue = new Integer(hourValueText).intValue();

			DateFormat minuteDateFormat = new SimpleDateFormat(STRINGS[102]);
			minuteDateFormat.setTimeZone(theTimeZone);
			String minuteValueText = minuteDateFormat.format(theDateTime);
			int minValue = new Integer(minuteValueText).intValue();

			DateFormat secondDateFormat = new SimpleDateFormat(STRINGS[103]);
			secondDateFormat.setTimeZone(theTimeZone);
			String secondValueText = secondDateFormat.format(theDateTime);
			int secValue = new Integer(secondValueText).intValue();

			if (!dateTimePlayMode.contains("")) {
				secValue = 0;
			}

			getVoiceObject().playTime(hourValue, minValue, secValue, blockCalls);

		}
		catch (Exception e) {                   
			throw new PhoneApiException(STRINGS[39] + e.toString());
		}
	}
	
	/**
	 * On the virtual phone no digits are sent; a warning is logged and the method returns
	 * normally.
	 */
	private void playDigits(String dtmfDigits, boolean blockCalls)
	throws ComJniException {
		if(isUsingVirtualPhone()) {
			getLogProxy().logWarn(LogMessages.PHONE_PLAY_DTMF_USING_VIRTUAL_PHONE);
		}
		else {
			getVoiceObject().playDigits(dtmfDigits, blockCalls);
		}
	}
	
	/**
	 * An empty mode falls back to the engine's default date format and a null zone to the default
	 * zone. A mode starting with the STRINGS[33] prefix first plays a phrase recording named after
	 * the date formatted with STRINGS[34]. Date parts are then played before time parts.
	 */
	private void playDateWithRecordings(java.util.Date theDateTime, java.util.TimeZone theTimeZone, 
			String dateTimePlayMode, String symbolicName, String language, boolean blockCalls) throws ComJniException {
		if (dateTimePlayMode.length() == 0) {
			dateTimePlayMode = getPhoneSetting().getDefaultPlayDateFormat();
		}

		if (theTimeZone == null) {
			theTimeZone = TimeZone.getDefault();
		}

		boolean date = false;

		//a leading mode prefix plays a recording named after the formatted date
		if (dateTimePlayMode.toLowerCase().startsWith(STRINGS[33])) {
			SimpleDateFormat sdf = new SimpleDateFormat(STRINGS[34]);
			sdf.setTimeZone(theTimeZone);
			String fileName = sdf.format(theDateTime); 
			playPhrase(fileName, "", PlayType.PHRASE, symbolicName, language, blockCalls);

			// Drops the first three characters and trims the rest, so the date and time checks
			// below see the mode without its prefix.
			dateTimePlayMode = dateTimePlayMode.substring(3).trim();
		}

		if (dateTimePlayMode.contains("") ||
				dateTimePlayMode.contains("") ||
				dateTimePlayMode.contains("")) {
			// The date part is always played with the non-blocking flag false, whatever blockCalls
			// is.
			playDate(theDateTime, theTimeZone, dateTimePlayMode);

			date = true;
		}

		if (dateTimePlayMode.contains("") ||
				dateTimePlayMode.contains("") ||
				dateTimePlayMode.contains("")) {
			if (date) {
				// When both parts are played, a 500 ms gap separates the date from the time.
				sleep(500);
			}

			playTime(theDateTime, theTimeZone, dateTimePlayMode, blockCalls);
		}
	}

	
	/**
	 * Day, month and year are each formatted in the zone when one is given, otherwise in the
	 * formatter's default zone, and passed to the voice object in month, day, year order. The year
	 * becomes 0 depending on the play mode.
	 */
	@SuppressExceptionLogging
	private void playDate(java.util.Date theDateTime, java.util.TimeZone theTimeZone, String dateTimePlayMode)
	throws ComJniException {
		try {
			DateFormat dayDateFormat = new SimpleDateFormat(STRINGS[38]);
			if (theTimeZone != null) {
				dayDateFormat.setTimeZone(theTimeZone);
			}
			String dayValueText = dayDateFormat.format(theDateTime);
			int dayValue = new Integer(dayValueText).intValue();

			DateFormat monthDateFormat = new SimpleDateFormat(STRINGS[41]); 
			if (theTimeZone != null) {
				monthDateFormat.setTimeZone(theTimeZone);
			}
			String monthValueText = monthDateFormat.format(theDateTime);
			int monthValue = new Integer(monthValueText).intValue();

			DateFormat yearDateFormat = new SimpleDateFormat(STRINGS[40]);
			if (theTimeZone != null) {
				yearDateFormat.setTimeZone(theTimeZone);
			}
			String yearValueText = yearDateFormat.format(theDateTime);
			int yearValue = new Integer(yearValueText).intValue();
			if (!dateTimePlayMode.contains("")) {
				yearValue = 0;
			}			

			getVoiceObject().playDate(monthValue, dayValue, yearValue, false);
		}
		catch (Exception e) {                   
			throw new PhoneApiException(STRINGS[39] + e.toString());
		}
	}

	private void playOrdinal(String playContents, boolean blockCalls) throws PhoneHalException {
		// For example, "3" plays as 3; text that is not an integer throws NumberFormatException,
		// which play wraps.
		int ordinalValue = new Integer(playContents).intValue();
		getVoiceObject().playOrdinal(ordinalValue, blockCalls);
	}

	/**
	 * Plays a money amount; a value with a separator is split into the main and the fractional part.
	 */
	private void playMoney(String playContents, boolean blockCalls) throws PhoneHalException {
		int moneyValue = 0;
		int centsValue = 0;

		if (playContents.indexOf("") < 0) {
			moneyValue = new Integer(playContents).intValue();
			centsValue = 0;
		}
		else {
			// Only the first two pieces of the split are used, and each must parse as an integer;
			// a piece that does not parse throws NumberFormatException, which play wraps.
			String [] parsedDollarsAndCents = playContents.split(STRINGS[72]);
			moneyValue = new Integer(parsedDollarsAndCents[0]).intValue();
			centsValue = new Integer(parsedDollarsAndCents[1]).intValue();
		}

		getVoiceObject().playMoney(moneyValue, centsValue, blockCalls);
	}

	private void playInteger(String playContents, boolean blockCalls) throws PhoneHalException {
		int integerValue = new Integer(playContents).intValue();
		getVoiceObject().playInteger(integerValue, blockCalls);        
	}
	
	private void playCharacters(String phraseName, boolean blockCalls) throws PhoneHalException {
		getVoiceObject().playCharacters(phraseName, blockCalls);
	}

	private void playFile(String fullPath, boolean blockCalls) throws PhoneHalException {
		getVoiceObject().playFile(fullPath, blockCalls);
	}
	
	/**
	 * Plays the latest recording of a phrase; without a recording the text is spelled or spoken,
	 * except for messages which report failure.
	 */
	private boolean playPhrase(String playContents, String playTypeOption, PlayType playType, String symbolicName, String language, boolean blockCalls) throws ComJniException {
		// Returns false only for a missing MESSAGE recording. Other missing recordings are spelled
		// when the option equals SPELL, ignoring case; any other option goes to playTTS, which
		// itself spells when TTS is missing.
		boolean success = true;

		String latestRecordingFilePath = PhoneDatastore.findLatestRecording(makeRecordingFilePath(playType, playContents, symbolicName, language));

		File phraseFile = new File(latestRecordingFilePath);
		if(!phraseFile.exists()) {
			if(playType.equals(PlayType.MESSAGE)) {
				success = false;
			}               
			else if(playTypeOption.equalsIgnoreCase(PlayTypeOption.SPELL.toString())) {
				showDebug(STRINGS[9] + playContents + STRINGS[8]);
				playCharacters(playContents, blockCalls);
			}
			else {
				showDebug(STRINGS[9] + playContents + STRINGS[8]);
				playTTS(playContents, blockCalls, language);
			}
		}
		else {
			playFile(latestRecordingFilePath, blockCalls);
		}

		return(success);
	}

	/**
	 * Handles an incoming call: rejects it when no resource is available or the line is paused,
	 * otherwise answers it and submits an inbound task.
	 */
	public void incomingCall() {
		// A resource is checked out by line number. Without one the call is rejected; the resource
		// is checked back in when the line is paused, when answering fails, or when creating or
		// submitting the task fails. After a successful submit the resource stays with the task.
		showDebug(STRINGS[4]);
		Resource resource = getInboundFactory().getResourceManager().checkOutResourceByParamValue(Integer.valueOf(getLineNumber()));
		if(resource == null) {
			try {
				getVoiceObject().rejectCall();
				showDebug(STRINGS[7]);
			}
			catch(PhoneHalException pse) {
				showError(STRINGS[3] + pse.toString());
			}
			return;
		}

		if(isPaused()) {
			try {
				getVoiceObject().rejectCall();
			}
			catch(PhoneHalException pse) {
				showError(STRINGS[3] + pse.toString());
			}
			finally {
				if(resource != null) {
					getInboundFactory().getResourceManager().checkInResource(resource);
				}
			}
			return;
		}

		try {
			getVoiceObject().answerCall();
			// On the virtual phone, digits left from before the answer are cleared so the task
			// starts with an empty keypad.
			if(getPhoneSetting().getUseVirtualPhone()) {
				getVoiceObject().clearDigits();
			}
		}
		catch(Exception e) {
			if(resource != null) {
				getInboundFactory().getResourceManager().checkInResource(resource);
			}
			showError(STRINGS[6] + e.toString());
			return;
		}

		// The language is set before the task is created, so the task starts with the line's
		// initial language.
		setInitialLanguage();

		try {
			EngineTask task = getInboundFactory().createInboundTask(resource, getLineNumber());
			getInboundFacalitator().submit(task);
		}
		catch(Exception e) {
			// When the task cannot be created or submitted, the caller is hung up, and the finally
			// returns the resource even if that hangup throws.
			try {
				showError(STRINGS[5] + e.toString());
				hangup();
			}
			finally {
				if(resource != null) {
					getInboundFactory().getResourceManager().checkInResource(resource);
				}
			}
		}
	}

	/**
	 * Ignored while the network is down. Otherwise a pending pause becomes PAUSED, and the hangup
	 * itself happens on the next validateConnection run by a task thread.
	 */
	@Override
	public void callerHangUp() {
		showDebug(STRINGS[112]);
		//hang ups reported while the network is down are ignored
		if(isNetworkDown()) {
			showDebug(STRINGS[113]);
			return;
		}
		compareAndSetPauseState(PauseState.PAUSE_PENDING.ordinal(), PauseState.PAUSED.ordinal());
		setPendingHangup(true);
	}

	/**
	 * Clears the voice object's async flag and deletes the temporary TTS file, if any, that
	 * playTTS made for the virtual phone.
	 */
	public void asyncComplete() {
		showDebug(STRINGS[24]);
		if(getVoiceObject() != null) {
			getVoiceObject().setAsyncInProgress(false);
		}
		if(getTempTTSFile() != null) {
			getTempTTSFile().delete();
			setTempTTSFile(null);
		}
	}

	/**
	 * Only logs the digits; getDTMF and peekDTMF collect digits by polling getPendingDigits.
	 */
	public void digitDetected(String digits) {
		showDebug(STRINGS[57] + digits + STRINGS[16]);
	}

	public void EngineSettingPlaceholderUnused() {
	}

	/**
	 * Throws TelviRoUninitializedException when setPhoneSetting has not run yet.
	 */
	public EngineSetting getGeneralEngineSettings() {
		return getPhoneSetting();
	}
        
	@Override
	public String getCallBackNumber() {
		return getHelper().getCallBackNumber();
	}


	/**
	 * Throws TelviRoUninitializedException until initialize has created the profile.
	 */
	private TopazProfile getTopazProfile() {
		if(topazProfile == null) {
			throw new TelviRoUninitializedException(STRINGS[118]);
		}
		return topazProfile;
	}

	private void setTopazProfile(TopazProfile topazProfile) {
		this.topazProfile = topazProfile;
	}

	@Override
	public void setCallTimeout(int timeout) {
		callTimeout = timeout;
	}

	public PhoneEngineSetting getPhoneSetting() {
		if(phoneSetting == null) {
			throw new TelviRoUninitializedException(STRINGS[108]);
		}
		return phoneSetting;
	}

	/**
	 * A null setting is rejected, so getPhoneSetting can rely on a value once this has succeeded.
	 */
	public void setPhoneSetting(PhoneEngineSetting phoneSetting) {
		if(phoneSetting == null) {
			throw new TelviRoUninitializedException(STRINGS[67]);
		}
		this.phoneSetting = phoneSetting;
	}


	@Override
	public String getPhoneLineClass() {
		String phoneLineClass = getLineSetting().getPhoneLineClass();
		// An empty line class falls back to the engine-level default.
		if(phoneLineClass.length() == 0) {
			//use the default configured at the engine level
			phoneLineClass = getPhoneSetting().getDefaultPhoneLineClass();
		}
		return phoneLineClass;
	}

	@Override
	public List<PhoneClass> getEnginePhoneClasses() {
		return getPhoneSetting().getPhoneClasses();
	}


	private PhoneLineSetting getLineSetting() {
		if(lineSetting == null) {
			throw new TelviRoUninitializedException(STRINGS[42]);
		}
		return lineSetting; 	
	}

	/**
	 * The directory is read on the first call and cached, so a later setPhoneSetting does not
	 * change it.
	 */
	public String getPhoneInstallDir() {		
		if(installDirPath == null) {
			installDirPath = getPhoneSetting().getPhoneEngineDirectory();
		}
		return installDirPath;
	}


	private VoiceObject getVoiceObject() {
		return voiceObject;
	}

	private void setVoiceObject(VoiceObject voiceObject) {
		this.voiceObject = voiceObject;
	}

	private TTSObject getTTSObject() {
		return ttsObject;
	}

	private void setTTSObject(TTSObject ttsObject) {
		this.ttsObject = ttsObject;
	}

	private ASRObject getASRObject() {
		return asrObject;
	}

	private void setASRObject(ASRObject asrObject) {
		this.asrObject = asrObject;
	}

	private VirtualObject getVirtualObject() {
		return virtualObject;
	}

	private void setVirtualObject(VirtualObject virtualObject) {
		this.virtualObject = virtualObject;
	}

	private SpeechObject getSpeechObject() {
		return speechObject;
	}

	private void setSpeechObject(SpeechObject speechObject) {
		this.speechObject = speechObject;
	}


	private void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	private boolean isPendingHangup() {
		return pendingHangup.get();
	}
	private void setPendingHangup(boolean pendingHangup) {
		showDebug(STRINGS[71] + isPendingHangup() + STRINGS[53] + pendingHangup);
		this.pendingHangup.set(pendingHangup);
	}
	/**
	 * Logs the current value, the expected value and the new value before the swap, and returns
	 * whether the swap happened.
	 */
	private boolean compareAndSetPendingHangup(boolean compareValue , boolean newValue) {
		showDebug(STRINGS[32] + isPendingHangup() + STRINGS[0] + compareValue + STRINGS[1] + newValue);
		return this.pendingHangup.compareAndSet(compareValue, newValue);
	}

	private int getPauseState() {
		return pauseState.get();
	}

	/**
	 * Compares raw PauseState ordinals, so callers pass values from PauseState.ordinal().
	 */
	private boolean isPauseState(int stateToCompare) {
		if((pauseState.get() == stateToCompare))
			return true;
		else
			return false;
	}

	private void setPauseState(int pauseState) {
		showDebug(STRINGS[85] + getPauseState() + STRINGS[53] + pauseState);
		this.pauseState.set(pauseState);
	}

	/**
	 * Returns true only when the state still held compareValue, so a concurrent change in between
	 * makes the swap fail.
	 */
	private boolean compareAndSetPauseState(int compareValue , int newValue) {
		showDebug(STRINGS[2] + getPauseState() + STRINGS[0] + compareValue + STRINGS[1] + newValue);
		return this.pauseState.compareAndSet(compareValue,newValue);
	}

	private boolean isUsingVirtualPhone() {
		return usingVirtualPhone;
	}

	private void setUsingVirtualPhone(boolean usingVirtualPhone) {
		this.usingVirtualPhone = usingVirtualPhone;
	}

	
	private InboundTaskFacilitator getInboundFacalitator() {
		return inboundFacalitator;
	}

	
	private PstnInboundTaskFactory getInboundFactory() {
		return inboundFactory;
	}

	public File getTempTTSFile() {
		return tempTTSFile;
	}

	public void setTempTTSFile(File tempTTSFile) {
		this.tempTTSFile = tempTTSFile;
	}

	public boolean isAsyncInProgress() {
		return asyncInProgress.get();
	}

	public void setAsyncInProgress(boolean asyncInProgress) {
		getLogProxy().logDebug(LogMessages.ASYNC_IN_PROGRESS, isAsyncInProgress(), asyncInProgress);
		this.asyncInProgress.set(asyncInProgress);
	}

	private GlobalCallProfile getGlobalCallProfile() {
		return globalCallProfile;
	}

	private void setGlobalCallProfile(GlobalCallProfile globalCallProfile) {
		this.globalCallProfile = globalCallProfile;
	}

	private RegistryProfile getRegistryProfile() {
		return registryProfile;
	}

	private void setRegistryProfile(RegistryProfile registryProfile) {
		this.registryProfile = registryProfile;
	}

	/**
	 * This wrapper is constructed before the device engine is initialized, so the engine
	 * is handed to the helper afterwards.
	 */
	public void setDeviceEngine(AbstractPhoneDeviceEngine deviceEngine) {
		getHelper().setDeviceEngine(deviceEngine);
	}

	public PhoneCallServiceHelper getHelper() {
		return helper;
	}

	private int getCallTimeout() {
		return callTimeout;
	}
	
	/**
	 * Set and cleared only by trunkStateChange and read by callerHangUp.
	 */
	private boolean isNetworkDown() {
		return this.networkDown.get();
	}

	private void setNetworkDown(boolean networkDown) {
		this.networkDown.set(networkDown);
	}

	
	private LogProxy getLogProxy() {
		return logProxy;
	}
	
	// Sends messages to debug channel (if debug logging is enabled)
	private void showDebug(String message) {
		getLogProxy().logDebug(LogMessages.PHONE_HAL, getLineNumber(), message);
	}

	// Sends messages to warn channel
	private void showWarn(String message) {
		getLogProxy().logWarn(LogMessages.PHONE_HAL, getLineNumber(), message);
	}
	
	//Sends messages to error channel
	private void showError(String message) {
		getLogProxy().logError(LogMessages.PHONE_HAL, getLineNumber(), message);
	}


	public void mediaOperationComplete(boolean statusCodeTerminations) {
		showDebug(STRINGS[17] + statusCodeTerminations + "");
	}


	public void trunkOperationComplete(boolean statusCodeTerminations)
			{
		showDebug(STRINGS[46] + statusCodeTerminations + "");
	}


	/**
	 * The first argument is the previous trunk state and the second is the new one. For example,
	 * (3, 7) sets network down. (7, 2) clears it, clears pendingHangup and, since 7 is a
	 * reinitialized state, enables incoming calls again. (5, 1) only enables incoming calls again.
	 */
	public void trunkStateChange(int CS_holdState_netAssignedMeterPulses, int TS_TALKNET_PC_BRA) {
		// Log state change in trunk
		showDebug(STRINGS[54] + getTrunkStateDescription(CS_holdState_netAssignedMeterPulses) + 
				STRINGS[53] + getTrunkStateDescription(TS_TALKNET_PC_BRA) + "");
		// Check if the new state of trunk is NETWORK_DOWN 
		if (TS_TALKNET_PC_BRA == TRUNK_NETWORKDOWN)
            setNetworkDown(true);
		
		// Check if the previous state of trunk is NETWORK_DOWN 
		if (CS_holdState_netAssignedMeterPulses == TRUNK_NETWORKDOWN) {
            // Hangups reported while the network was down were ignored, and any stale flag is
            // cleared here, so the next validateConnection does not hang up the line.
            setNetworkDown(false);
            // reset pending hangup state
			setPendingHangup(false);
		}
		
		if (isNeedReinitialize(CS_holdState_netAssignedMeterPulses)) {
			// Enable incoming calls again when the previous trunk state is in REINITIALIZED_STATES
			try {
				// A failure is logged and not rethrown, so the callback always returns normally.
				getVoiceObject().setEnableIncomingCall(true);
			}
			catch(Exception e) {
            	//log the error when failed to reinitialize the voice object
            	showError(STRINGS[55] + e.getMessage());
			}
    	}   					
    }


	public void trunkTechEvent(int TS_CHG_NETWORK_DESC, int TS_portCallCount, int teiCode, int teiSubCode) {
		showDebug(STRINGS[114] + TS_CHG_NETWORK_DESC + "" + TS_portCallCount + "" + teiCode + "" + teiSubCode + "");
	}
	

	private void setVoiceObjectProperties(int lineNumber) {
		//updates AG trunk entries
		if((getRegistryProfile() != null) && (getRegistryProfile().getAgTrunkConfig() != null) && 
				(getRegistryProfile().getAgTrunkConfig().size() >= lineNumber)) {
			getVoiceObject().setAgTrunkEntries((List) getRegistryProfile().getAgTrunkConfig().get(lineNumber-1));
		} 
		else {
			getVoiceObject().setAgTrunkEntries(null);
		}

		//update global call trunk entries
		if((getRegistryProfile() != null) && (getRegistryProfile().getGcTrunkConfig() != null) && 
				(getRegistryProfile().getGcTrunkConfig().size() >= lineNumber)) {
			getVoiceObject().setGcTrunkEntries((List) getRegistryProfile().getGcTrunkConfig().get(lineNumber-1));
		}
		else {
			getVoiceObject().setGcTrunkEntries(null);
		}	

		//updates media configurations specified in the registry profile
		if((getRegistryProfile() != null) && (getRegistryProfile().getMediaConfig() != null) && 
				(getRegistryProfile().getMediaConfig().size() >= lineNumber)) {
			getVoiceObject().setMediaEntries((List) getRegistryProfile().getMediaConfig().get(lineNumber-1));
		}
		else {
			getVoiceObject().setMediaEntries(null);
		}
	}
	
	private void setTTSObjectProperties(int lineNumber) {
		//updates tts configurations specified in the registry profile
		if((getRegistryProfile() != null) && (getRegistryProfile().getTtsConfig() != null) && 
				(getRegistryProfile().getTtsConfig().size() >= lineNumber)) {
			getTTSObject().setTtsEntries((List) getRegistryProfile().getTtsConfig().get(lineNumber-1));
		}
		else {
			getTTSObject().setTtsEntries(null);
		}
	}

	private void setASRObjectProperties(int lineNumber) {
		//updates asr configurations specified in the registry profile
		if((getRegistryProfile() != null) && (getRegistryProfile().getAsrConfig() != null) && 
				(getRegistryProfile().getAsrConfig().size() >= lineNumber)) {
			getASRObject().setAsrEntries((List) getRegistryProfile().getAsrConfig().get(lineNumber-1));
		}
		else {
			getASRObject().setAsrEntries(null);
		}
	}
	
	/**
	 * For example, 7 gives "7" followed by its text, and 50 gives "50" followed by the
	 * STRINGS[119] suffix.
	 */
	private String getTrunkStateDescription(int trunkState) {
		String description = TRUNK_STATES.get(trunkState);
		return (description == null) ? trunkState + STRINGS[119] : trunkState + "" + description;
	}
	
	/**
	 * A linear scan of the four codes 4, 5, 6 and 7.
	 */
	private boolean isNeedReinitialize(int trunkState) {
		for (int state : REINITIALIZED_STATES) {
			if (state == trunkState) {
				return true;
			}
		}
		return false;
	}


	private void sendResourceChangedMessage(ResourceIdentifier resourceIdentifier, byte [] newValue) {
		ResourceChangedMessage resourceChangedMessage = new ResourceChangedMessage();
		resourceChangedMessage.setComponentType(ComponentType.PHONE_DEVICE_ENGINE);
		resourceChangedMessage.setResourceIdentifier(resourceIdentifier);
		resourceChangedMessage.setResourceValue(newValue);
		// Without a node component context the message is dropped and no error is raised, so
		// recording changes are then not reported.
		if (getHelper().getDeviceEngine().getNodeComponentContext() != null) {
			getHelper().getDeviceEngine().getNodeComponentContext().post(resourceChangedMessage);
		}
	}

	/**
	 * An interrupt ends the wait early and does not reach the caller.
	 */
	@SuppressExceptionLogging
	private void sleep(int mills) {
		try {
			Thread.sleep(mills);
		} catch (InterruptedException e) { 
		}
	}
	
	public boolean isOnDeathThrone() {
		return onDeathThrone;
	}

	public void setOnDeathThrone(boolean onDeathThrone) {
		this.onDeathThrone = onDeathThrone;
	}

	
	private int getOnDeathThroneCount() {
		return onDeathThroneCount;
	}

	private void setOnDeathThroneCount(int onDeathThroneCount) {
		this.onDeathThroneCount = onDeathThroneCount;
	}
	
	/**
	 * extract line setting from phone engine setting
	 */
	private void extractLineSetting(int lineNum) {
		// Scans the line settings in order and takes the first entry with a matching line number,
		// so a duplicate later in the array is never used. No match throws
		// TelviRoInvalidDataException, and the previous lineSetting is then kept.
		PhoneLineSetting foundLineSetting = null;

		for (int phoneSettingCount = 0; phoneSettingCount < getPhoneSetting().getPhoneLineSettingsArray().length; phoneSettingCount++) {
			if (getPhoneSetting().getPhoneLineSettingsArray()[phoneSettingCount].getLineNumber() == lineNum) {
				foundLineSetting = getPhoneSetting().getPhoneLineSettingsArray()[phoneSettingCount];

				break; //from for
			}
		}

		if (foundLineSetting == null) {
			throw new TelviRoInvalidDataException(STRINGS[66] + lineNum);
		}

		this.lineSetting = foundLineSetting;
	}

	public boolean isHealthy() throws ComJniException{
		return getVoiceObject().isHealthy();
	}

	// Applies the single-character mask of the text table
	private static char[] toMaskedChars(String text) {
		// Only single-character strings are changed, by XOR with 0x13; strings of any other length
		// pass through unchanged.
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x13;
		}
		return chars;
	}

	// Removes the rotating five-value mask of the text table
	private static String unmask(char[] chars) {
		// Each character is XORed with a key chosen by its position modulo 5. For example, index 7
		// gives 7 % 5 = 2 and key 23, and index 10 gives 0 and key 24. The result is interned.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 24;
				break;
			case 1:
				key = 51;
				break;
			case 2:
				key = 23;
				break;
			case 3:
				key = 56;
				break;
			default:
				key = 19;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
