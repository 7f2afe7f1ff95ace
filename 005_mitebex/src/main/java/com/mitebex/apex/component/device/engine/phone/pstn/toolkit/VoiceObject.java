/*
 * Wraps one ADXVoice control bound to a single phone line and exposes dialing, answering,
 * transfer, hold, digit, playback and recording operations for the owning LineWrapper. initialize
 * creates the control, checks the hardware and the line number, assigns the trunk, registers the
 * parent as event listener and then runs configure, which applies either built-in defaults or the
 * registry entry lists set beforehand through the public setters. Public operations guarded by
 * validateVoice need that sequence to have finished, because it rejects calls while the control is
 * null or the operational flag is off. Asynchronous voice operations share a busy flag stored in
 * the parent; awaitAsyncComplete polls it before and after each play, record or dial. release and
 * reset tear down or restart the trunk and media channels based on the same channel and state
 * checks.
 */
package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.pstn.LineWrapper;
import com.mitebex.apex.component.device.engine.phone.pstn.RegistryEntry;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;

import jacozoom.ADXVoiceLib.ADXVoice;
import java.util.List;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.InvalidEngineSettingsException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.pstn.GlobalCallProfile;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Variant;
import java.util.Map;
import com.mitebex.apex.component.device.engine.phone.CallConnectResult;
import com.mitebex.apex.component.device.engine.phone.TransferResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHangupException;

/**
 * Logging goes through the inherited logDebug, logInfo, logWarn and logError methods, wrapped for
 * line-specific messages by showDebug and showError.
 */
public class VoiceObject extends TelviRoObject
{
  /**
   * Same value as the literal segment length in playCharacters, which splits longer texts into
   * pieces of this many characters.
   */
  private static final int MAX_PLAY_STRING_LENGTH = 25;
  /**
   * Match the 1000 ms budget and the 20 ms poll step written as literals in isConnected, which
   * allow at most 50 polls while the trunk stays in state 105.
   */
  private static final int IS_CONNECTED_MAX_WAIT_TIME = 1000;
  private static final int IS_CONNECTED_POLL_INTERVAL = 20;
  /**
   * Matches the 40 tries written as literals in hold, unhold and the transfer methods; with 250 ms
   * sleeps this bounds each of those waits to about 10 seconds.
   */
  private static final int TRANSFER_WAIT_TIMES = 40;
  /**
   * Same values as the connection types 1 to 4 read in getCallProgressResult, which
   * convertConnectResult maps to CADENCE_DETECT, LOOP_DETECT, VOICE_DETECT and MACHINE_DETECT.
   */
  private static final int CON_CAD = 1;
  private static final int CON_LPC = 2;
  private static final int CON_PVD = 3;
  private static final int CON_PAMD = 4;
  /**
   * Same values as the call progress results switched on in getCallProgressResult and mapped in
   * convertConnectResult; for example 7 becomes LINE_BUSY, 8 NO_ANSWER, and 256 falls to the
   * default ANALYSIS_ERROR.
   */
  private static final int CR_BUSY = 7;
  private static final int CR_NOANS = 8;
  private static final int CR_NORB = 9;
  private static final int CR_CNCT = 10;
  private static final int CR_CEPT = 11;
  private static final int CR_STOPD = 12;
  private static final int CR_NODIALTONE = 17;
  private static final int CR_FAXTONE = 18;
  private static final int CR_ERROR = 256;

  /**
   * Media property keys with the same numbers the methods pass as literals: 227, 244, 245, 257 and
   * 258 for the configure defaults, 284 and 285 for the media dial string, 200, 201 and 203 for
   * call analysis, and 275 for the call timeout.
   */
  private static final int R4DX_MEDIA_CAP_LCDLY = 227;
  private static final int R4DX_MEDIA_CAP_LO2RMIN = 244;
  private static final int R4DX_MEDIA_CAP_INTFLG = 245;
  private static final int R4DX_MEDIA_CPA_CONNECTION_TYPE = 200;
  private static final int R4DX_MEDIA_CPA_ANSWER_SIZE = 201;
  private static final int R4DX_MEDIA_CPA_TERM = 203;
  private static final int R4DX_MEDIA_DIAL = 284;
  private static final int R4DX_MEDIA_ENABLE_DIAL_ANALYSIS = 285;
  private static final int R4DX_MEDIA_CAP_NOANSWER = 275;

  /**
   * Keys with the same values as literals elsewhere: 503 in setCallTimeout and 3667 in rejectCall
   * on the trunk side, 257 and 258 among the media defaults in configure.
   */
  private static final int R4GC_CPA_CALL_TIMEOUT = 503;
  private static final int R4GC_DROP_CALL_CAUSE = 3667;
  private static final int R4DX_MEDIA_CAP_MAXANSR = 257;
  private static final int R4DX_MEDIA_CAP_ANSRDGL = 258;

  /**
   * These are 537 and 538 in decimal, the trunk keys getCallProgressResult reads to build the
   * failure text when a type 1003 trunk drops right after a successful connect.
   */
  private static final int R4GC_GET_EVENT_RESULT_GC_INT = 0x0219;
  private static final int R4GC_GET_EVENT_RESULT_GC_STR = 0x021A;

  /**
   * Same value as the -1 key that setTrunkRegistry checks to keep integer entries local as drop
   * causes instead of sending them to the trunk.
   */
  private static final int TELVIRO_KEY = -1;
  /**
   * Drop cause written to trunk key 3667 after a successful reject to restore the normal value; a
   * key -1 registry entry whose description matches replaces the default 16, and a value of zero
   * or less skips the write.
   */
  private int normalDropCause = 16;
  /**
   * Drop cause set on trunk key 3667 just before rejectCall rejects; replaced from the registry
   * like normalDropCause, and a value of zero or less leaves the trunk setting untouched.
   */
  private int rejectDropCause = 17;

  // Assigned in the class's static initializer
  private static final String NORMAL_DROP_DESCRIPTION;
  /**
   * Together with NORMAL_DROP_DESCRIPTION, compared case-insensitively with the descriptions of
   * key -1 integer entries to pick which drop cause field an entry sets.
   */
  private static final String REJECT_DROP_DESCRIPTION;

  /**
   * Owning line: it receives the control's events once initialize registers it, stores the shared
   * async busy flag, and is marked with setOnDeathThrone when awaitAsyncComplete cannot clear that
   * flag.
   */
  private LineWrapper parent = null;
  /**
   * Created in initialize and null until then; validateVoice treats null as unusable and release
   * skips all teardown for it.
   */
  private ADXVoice voiceCtl = null;
  private PhoneEngineSetting phoneSetting = null;
  private PhoneLineSetting lineSetting = null;
  /**
   * Cleared at the start of configure and by release, set after configure succeeds; validateVoice
   * refuses operations while it is false.
   */
  private boolean operational = false;
  /**
   * Last result text built by getCallProgressResult and read back through getConnectResultText;
   * starts empty.
   */
  private String connectResultText = "";
  /**
   * Registry lists supplied through the public setters; null makes configure fall back to built-in
   * media defaults, a single trunk key for type 1003, or no trunk changes for type 1002.
   */
  private List<RegistryEntry> mediaEntries;
  private List<RegistryEntry> gcTrunkEntries;
  private List<RegistryEntry> agTrunkEntries;

	// encoded message texts, filled in by the static initializer
	private static final String[] STRINGS;

    /**
     * Message tables read by position: STRINGS by setup and teardown, strings by the dial, reject,
     * play and async helpers, z by call progress, pickup, flash, hold, transfer, hangup and digit
     * methods.
     */
    private static final String[] strings;

    private static final String[] z;

	/**
	 * Create a VoiceObject
	 * 
	 * @param parent LineWrapper
	 */
	public VoiceObject(final LineWrapper parent) {
		super();
		// Only stores the parent; the voice control is created later by initialize, so guarded
		// operations fail until then.
		setParent(parent);
	}

	/**
	 * Engine initialization method
	 * 
	 * @param phoneSetting PhoneEngineSetting Phone Settings provided when the phone is initialised
	 * @param lineSetting PhoneLineSetting Line setting provided when the phone is initialised
	 * @param localeName String language passed to the voice control
	 * @param callProfile GlobalCall configuration applied to GlobalCall trunks
	 * @throws PhoneHalException
	 * @throws ComJniException
	 */
	public void initialize(final PhoneEngineSetting phoneSetting, final PhoneLineSetting lineSetting,
		final String localeName, final GlobalCallProfile callProfile) throws PhoneHalException, ComJniException {
		// Settings are stored first because showDebug, called next, reads the line number from
		// lineSetting.
		setPhoneSetting(phoneSetting);
		setLineSetting(lineSetting);
		showDebug(STRINGS[71]);
		setVoiceCtl(new ADXVoice());
		getVoiceCtl().setErrorPopup(false);
		getVoiceCtl().setLogLevel(0);
		// without the phone simulator, voice hardware must have been detected
		if (!getPhoneSetting().getUseVirtualPhone()) {
			final Variant voiceDevs = new Variant();
			voiceDevs.setInt(1);
			// Reads hardware key cell 8 with an int Variant of 1; a result of zero or less is
			// treated as no detected voice hardware and setup stops before any trunk is assigned.
			int res = getVoiceCtl().hwKeyGetCell(8, voiceDevs);
			if (res <= 0) {
				throw new InvalidEngineSettingsException(STRINGS[63]);
			}
		}
		if (getLineSetting().getLineNumber() <= 0 ||
			getLineSetting().getLineNumber() > getVoiceCtl().getTrunkCount()) {
			throw new InvalidEngineSettingsException(
				STRINGS[67] + getLineSetting().getLineNumber() + STRINGS[73]);
		}
		// Logs every profile entry first, whatever the trunk type; the values are only applied
		// further down, and only integer values on trunk type 1003.
		if (callProfile.isShouldUseFeature()) {
			for (Map.Entry<Integer, Object> entry : callProfile.getConfiguration().entrySet()) {
				Integer key = entry.getKey();
				Object value = entry.getValue();
				logDebug(LogMessages.PHONE_GLOBALCALL_ADD_NEW_CONFIG_TRACE, key, value.toString());
			}
		}
		showDebug(STRINGS[69]);
		getVoiceCtl().trunkAssign(getLineSetting().getLineNumber() - 1);
		showDebug(STRINGS[72]);
		// From here the parent LineWrapper gets the control's events, including the async
		// completion events enabled further down.
		getVoiceCtl().add_IADXVoiceEventsListener(this.parent);
		// Trunk state 7 is the only state isHealthy reports as unhealthy; setup is refused in that
		// state.
		if (getVoiceCtl().getTrunkState() == 7) {
			throw new InvalidEngineSettingsException(STRINGS[65]);
		}
		if (getPhoneSetting().getUseVirtualPhone()) {
			logInfo(LogMessages.PHONE_USING_SIMULATOR);
		} else {
			try {
				// Type 1002 only logs, type 1003 also writes each integer profile value with
				// setTrunkIntEx, and any other type unassigns the trunk and aborts setup with
				// PhoneHalException.
				int techType = getVoiceCtl().getTrunkTechType();
				if (techType == 1002) {
					logInfo(LogMessages.PHONE_USING_ANALOG_TRUNK);
				} else if (techType == 1003) {
					logInfo(LogMessages.PHONE_USING_GLOBAL_CALL);
					// only integer values are applied to the GlobalCall trunk
					if (callProfile.isShouldUseFeature()) {
						for (Map.Entry<Integer, Object> entry : callProfile.getConfiguration().entrySet()) {
							if (entry.getValue() instanceof Integer) {
								Integer key = entry.getKey();
								Integer value = (Integer)entry.getValue();
								logDebug(LogMessages.PHONE_GLOBALCALL_ADD_NEW_CONFIG, key, value);
								getVoiceCtl().setTrunkIntEx(key, value);
							}
						}
					}
				} else {
					try {
						// Unassign errors are swallowed so the exception below reports the
						// unsupported tech type rather than the cleanup failure.
						getVoiceCtl().trunkUnassign();
					} catch (ComJniException ex) {
						// ignore
					}
					throw new PhoneHalException(STRINGS[64] + techType + STRINGS[68]);
				}
			} catch (ComJniException anEx) {
				// A ComJniException while reading the tech type or writing profile values is only
				// logged, and setup goes on to configure.
				showDebug(STRINGS[66] + anEx.toString());
			}
		}
		// Async is left disabled with completion events enabled; setAsyncInProgress later turns
		// async on and off around each operation.
		getVoiceCtl().setHangupIsRuntimeError(false);
		getVoiceCtl().disableAsync();
		getVoiceCtl().enableAsyncCompleteEvent();
		getVoiceCtl().setEnableIncomingCalls(true);
		// configure throws InvalidEngineSettingsException on any control error, leaving
		// operational false; otherwise the line becomes usable here.
		configure(localeName);
		setOperational(true);
		showDebug(STRINGS[70]);
	}

	/**
	 * Engine release method
	 */
	public void release() {
		// Operational is cleared first so validateVoice rejects new operations while teardown
		// runs.
		boolean isMediaAssign = false;
		boolean isTrunkAssign = false;
		setOperational(false);
		if (getVoiceCtl() != null) {
			showDebug(STRINGS[87]);
			try {
				// A channel value of -1 counts as unassigned; if a read throws, the flag not yet
				// read stays false, and with isTrunkAssign false nothing is torn down.
				isMediaAssign = getVoiceCtl().getMediaChannel() != -1;
				isTrunkAssign = getVoiceCtl().getTrunkChannel() != -1;
			} catch (ComJniException ex) {
				// ignore
			}
			// Order is stop playback, disconnect the call, then unassign media and trunk; each
			// step swallows control errors so the later steps still run.
			if (isTrunkAssign) {
				if (isMediaAssign) {
					stopMedia();
				}
				disconnect();
				unassign(isMediaAssign);
			}
		}
	}

	/**
	 * Engine reset method
	 * @throws ComJniException
	 */
	public void reset() throws ComJniException {
		// reset needs initialize to have created the control; errors from resetTrunk, resetMedia
		// and setEnableIncomingCalls propagate to the caller, while errors reading the channels
		// only leave the flags false.
		boolean isMediaAssign = false;
		boolean isTrunkAssign = false;
		try {
			isMediaAssign = getVoiceCtl().getMediaChannel() != -1;
			isTrunkAssign = getVoiceCtl().getTrunkChannel() != -1;
		} catch (ComJniException ex) {
			// ignore
		}
		if (isTrunkAssign) {
			getVoiceCtl().resetTrunk();
		}
		if (isMediaAssign) {
			stopMedia();
			getVoiceCtl().resetMedia();
		}
		// Incoming calls are re-enabled even when neither channel was assigned.
		getVoiceCtl().setEnableIncomingCalls(true);
	}

	/**
	 * Engine stop media method
	 */
	@SuppressExceptionLogging
	private void stopMedia() {
		showDebug(STRINGS[83]);
		try {
			// Media state 3 is taken as idle here, as in unassign, hangup and isOffhook, so
			// abortMedia is only requested otherwise.
			if (getVoiceCtl().getMediaState() != 3) {
				getVoiceCtl().abortMedia();
			}
		} catch (ComJniException ignore) {
		}
	}

	/**
	 * Engine disconnect method on phase
	 */
	@SuppressExceptionLogging
	private void disconnect() {
		showDebug(STRINGS[41]);
		try {
			// Only trunk states 107, 112 and 109 get a disconnect; the loop then sleeps at most 19
			// times 250 ms, about 4.75 s, while the state reads 110, and any exception ends the
			// wait silently.
			if (getVoiceCtl().getTrunkState() == 107 ||
				getVoiceCtl().getTrunkState() == 112 ||
				getVoiceCtl().getTrunkState() == 109) {
				getVoiceCtl().disconnectCall();
				// wait a limited time while the trunk is in state 110
				for (int count = 1; count < 20 && getVoiceCtl().getTrunkState() == 110; ++count) {
					sleep(250);
				}
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Engine trunk/media unassign method on phase
	 */
	@SuppressExceptionLogging
	private void unassign(final boolean isMediaAssign) {
		showDebug(STRINGS[86]);
		// Media is reset before the trunk is aborted and reset, and unassigned before the trunk is
		// unassigned; a trunk already in state 3 needs no abort or reset.
		if (isMediaAssign) {
			try {
				if (getVoiceCtl().getMediaState() != 3) {
					getVoiceCtl().mediaReset();
				}
			} catch (ComJniException ignore) {
			}
		}
		try {
			if (getVoiceCtl().getTrunkState() != 3) {
				getVoiceCtl().abortTrunk();
				getVoiceCtl().trunkReset();
			}
		} catch (ComJniException ignore) {
		}
		if (isMediaAssign) {
			try {
				getVoiceCtl().mediaUnassign();
			} catch (ComJniException ignore) {
			}
		}
		// Runs last whether or not the steps above failed, since each of them swallows its errors.
		unassignTrunk();
	}

	/**
	 * Engine trunk unassign method on phase
	 */
	@SuppressExceptionLogging
	private void unassignTrunk() {
		try {
			getVoiceCtl().trunkUnassign();
		} catch (ComJniException ignore) {
		}
	}

	/**
	 * Configures the media and trunk properties of the voice control and sets its language.
	 * 
	 * @param localeName language passed to the voice control
	 * @throws InvalidEngineSettingsException
	 */
	private void configure(final String localeName) throws InvalidEngineSettingsException {
		// Operational stays false until the whole configuration succeeds, so a failed reconfigure
		// leaves the line blocked by validateVoice.
		setOperational(false);
		showDebug(STRINGS[31]);
		try {
			// nothing is configured for trunk tech type 1001
			if (getVoiceCtl().getTrunkTechType() != 1001) {
				// Digit detection is turned on before any defaults or registry values, for every
				// tech type other than 1001.
				getVoiceCtl().setEnableDigitDetected(true);
				// media element configuration
				if (getMediaEntries() == null) {
					logWarn(LogMessages.PHONE_SET_MEIDIA_DEFAULT);
					// Default media values: key 227 gets -1 and keys 258, 245, 257 and 244 take
					// getAnswerDeglitcher, getInterceptModeFlag, getMaximumAnswer and
					// getLow2RingMinimum from the phone settings.
					getVoiceCtl().setMediaInt(227, -1);
					getVoiceCtl().setMediaInt(258,
						getPhoneSetting().getAnswerDeglitcher());
					getVoiceCtl().setMediaInt(245,
						getPhoneSetting().getInterceptModeFlag());
					getVoiceCtl().setMediaInt(257,
						getPhoneSetting().getMaximumAnswer());
					getVoiceCtl().setMediaInt(244,
						getPhoneSetting().getLow2RingMinimum());
				} else {
					setMediaRegistry();
				}
				// Trunk configuration is chosen by trunk type first; the media type 2002 branch is
				// reached only for trunk types other than 1002 and 1003, and only without media
				// registry entries.
				int trunkTechType = getVoiceCtl().getTrunkTechType();
				int mediaTechType = getVoiceCtl().getMediaTechType();
				// trunk element general configuration
				if (trunkTechType == 1003) {
					if (getGcTrunkEntries() == null) {
						logWarn(LogMessages.PHONE_SET_GCTURNK_DEFAULT);
						// Without registry entries for type 1003 only trunk key 700 is set, to the
						// line's answer-on-ring value.
						getVoiceCtl().setTrunkInt(700, getLineSetting().getAnswerOnRing());
					} else {
						setTrunkRegistry(getGcTrunkEntries());
					}
				} else if (trunkTechType == 1002) {
					if (getAgTrunkEntries() == null) {
						// don't customize anything here for the analog trunk
					} else {
						setTrunkRegistry(getAgTrunkEntries());
					}
				} else if (mediaTechType == 2002 &&
					getMediaEntries() == null) {
					// connect control for media tech type 2002 without media registry entries
					Variant rings = new Variant();
					rings.setInt(1);
					Variant timeout = new Variant();
					timeout.setInt(671088641);
					// Writes media key 220 with the line's answer-on-ring value followed by two
					// int Variants, 1 and 671088641.
					getVoiceCtl().setMediaInts(220,
						getLineSetting().getAnswerOnRing(),
						rings, timeout);
				}
			}
			// Language is set for every tech type, including 1001, and must succeed before
			// operational is set.
			getVoiceCtl().setLanguage(localeName);
			setOperational(true);
		} catch (ComJniException anEx) {
			// Any control error becomes InvalidEngineSettingsException, skipping the closing debug
			// message and leaving operational false.
			throw new InvalidEngineSettingsException(anEx.toString());
		}
		showDebug(STRINGS[32]);
	}

	/**
	 * Set the voice channel's media properties from the media registry entries.
	 * Only the first matching value type of an entry is applied.
	 * 
	 * @throws ComJniException
	 */
	private void setMediaRegistry() throws ComJniException {
		// Each entry is applied by the first type test it passes, in the order int, bool, string,
		// binary, then the parameterised int, bool and string forms; an entry passing none is
		// skipped.
		for (RegistryEntry entry : getMediaEntries()) {
			if (entry.isInt()) {
				getVoiceCtl().setMediaInt(entry.getKey(), entry.getIntValue(getPhoneSetting(), getLineSetting()));
			} else if (entry.isBool()) {
				getVoiceCtl().setMediaBool(entry.getKey(), entry.getBoolValue(getPhoneSetting(), getLineSetting()));
			} else if (entry.isStr()) {
				getVoiceCtl().setMediaString(entry.getKey(), entry.getStrValue(getPhoneSetting(), getLineSetting()));
			} else if (entry.isBin()) {
				getVoiceCtl().setMediaBinaryString(entry.getKey(), entry.getStrValue(getPhoneSetting(), getLineSetting()));
			} else if (entry.isInt1() || entry.isIntN()) {
				// Parameterised entries pass the value followed by one to five integer parameters
				// as Variants; parameters {2, 5}, for example, give two Variants holding 2 and 5
				// after the value.
				Integer val = entry.getIntValueN(getPhoneSetting(), getLineSetting());
				Variant[] params = getParameters(entry);
				switch (params.length) {
					case 1:
						getVoiceCtl().setMediaIntEx(
							entry.getKey(), val, params[0]);
						break;
					case 2:
						getVoiceCtl().setMediaIntEx(
							entry.getKey(), val, params[0], params[1]);
						break;
					case 3:
						getVoiceCtl().setMediaIntEx(
							entry.getKey(), val, params[0], params[1], params[2]);
						break;
					case 4:
						getVoiceCtl().setMediaIntEx(
							entry.getKey(),	val, params[0], params[1], params[2], params[3]);
						break;
					case 5:
						getVoiceCtl().setMediaIntEx(
							entry.getKey(),	val, params[0], params[1], params[2], params[3],	params[4]);
						break;
					// Zero parameters or more than five reach this branch, and the entry is only
					// logged, not applied.
					default:
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, params.length);
				} // switch
			} else if (entry.isBool1() || entry.isBoolN()) {
				Boolean val = entry.getBoolValueN(getPhoneSetting(), getLineSetting());
				Variant[] params = getParameters(entry);
				switch (params.length) {
					case 1:
						getVoiceCtl().setMediaBoolEx(
							entry.getKey(), val, params[0]);
						break;
					case 2:
						getVoiceCtl().setMediaBoolEx(
							entry.getKey(), val, params[0], params[1]);
						break;
					case 3:
						getVoiceCtl().setMediaBoolEx(
							entry.getKey(), val, params[0], params[1], params[2]);
						break;
					case 4:
						getVoiceCtl().setMediaBoolEx(
							entry.getKey(),	val, params[0], params[1], params[2], params[3]);
						break;
					case 5:
						getVoiceCtl().setMediaBoolEx(
							entry.getKey(),	val, params[0], params[1], params[2], params[3],	params[4]);
						break;
					default:
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, params.length);
				} // switch
			} else if (entry.isStr1() || entry.isStrN()) {
				String val = entry.getStrValueN(getPhoneSetting(), getLineSetting());
				Variant[] params = getParameters(entry);
				switch (params.length) {
					case 1:
						getVoiceCtl().setMediaStringEx(
							entry.getKey(), val, params[0]);
						break;
					case 2:
						getVoiceCtl().setMediaStringEx(
							entry.getKey(), val, params[0], params[1]);
						break;
					case 3:
						getVoiceCtl().setMediaStringEx(
							entry.getKey(), val, params[0], params[1], params[2]);
						break;
					case 4:
						getVoiceCtl().setMediaStringEx(
							entry.getKey(),	val, params[0], params[1], params[2], params[3]);
						break;
					case 5:
						getVoiceCtl().setMediaStringEx(
							entry.getKey(),	val, params[0], params[1], params[2], params[3],	params[4]);
						break;
					default:
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, params.length);
				} // switch
			}
		}
	}

	private void setTrunkRegistry(List<RegistryEntry> registryList) throws ComJniException
	{
		// Settings are read once and passed to every entry, so all values come from the same
		// settings pair.
		PhoneEngineSetting setting = getPhoneSetting();
		PhoneLineSetting lineSetting = getLineSetting();
		
		for (RegistryEntry registry: registryList)
		{
			
			// Only integer entries with key -1 take this path; a key -1 entry of another type goes
			// on to the trunk writes like any other entry.
			if (registry.getKey() == -1 
					&& registry.isInt())
			{
				// check for cause values; these entries are not sent to the trunk
				if (NORMAL_DROP_DESCRIPTION.equalsIgnoreCase(registry.getDescription()))
				{
					// set the cause value 
					normalDropCause = registry.getIntValue(setting, lineSetting);
				}
				else if (REJECT_DROP_DESCRIPTION.equalsIgnoreCase(registry.getDescription()))
				{
					rejectDropCause = registry.getIntValue(setting, lineSetting);
				}
				// Skips the trunk write for every key -1 integer entry, including one whose
				// description matches neither drop cause.
				continue;
			}
			
			// process the registry items
			if (registry.isInt())
			{				
				getVoiceCtl().setTrunkInt(registry.getKey(),
						registry.getIntValue(setting, lineSetting));
			}
			else if (registry.isBool())
			{
				getVoiceCtl().setTrunkBool(registry.getKey(),
						registry.getBoolValue(setting, lineSetting));
			}
			else if (registry.isStr())
			{
				getVoiceCtl().setTrunkString(registry.getKey(),
						registry.getStrValue(setting, lineSetting));
			}
			else if (registry.isBin())
			{
				getVoiceCtl().setTrunkBinaryString(registry.getKey(),
					registry.getStrValue(setting, lineSetting));
			}
			else if (registry.isInt1() || registry.isIntN())
			{
				Integer value = registry.getIntValueN(setting, lineSetting);
				// Same one-to-five parameter dispatch as setMediaRegistry, using the setTrunk*Ex
				// calls instead.
				Variant[] values = getParameters(registry);
				
				switch(values.length)
				{
					case 1:
						getVoiceCtl().setTrunkIntEx(registry.getKey(), value, values[0]);
						break;
					case 2:
						getVoiceCtl().setTrunkIntEx(registry.getKey(), value, values[0], values[1]);
						break;
					case 3:
						getVoiceCtl().setTrunkIntEx(registry.getKey(), value, values[0], values[1], values[2]);
						break;
					case 4:
						getVoiceCtl().setTrunkIntEx(registry.getKey(), value, values[0], values[1], values[2], values[3]);
						break;
					case 5:
						getVoiceCtl().setTrunkIntEx(registry.getKey(), value, values[0], values[1], values[2], values[3], values[4]);
						break;
					default:
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, 
								new Object[]{values.length});
				}
			}
			else if (registry.isBool1() || registry.isBoolN())
			{
				Boolean value = registry.getBoolValueN(setting, lineSetting);
				Variant[] values = getParameters(registry);
				
				switch(values.length)
				{
					case 1:
						getVoiceCtl().setTrunkBoolEx(registry.getKey(), value, values[0]);
						break;
					case 2:
						getVoiceCtl().setTrunkBoolEx(registry.getKey(), value, values[0], values[1]);
						break;
					case 3:
						getVoiceCtl().setTrunkBoolEx(registry.getKey(), value, values[0], values[1], values[2]);
						break;
					case 4:
						getVoiceCtl().setTrunkBoolEx(registry.getKey(), value, values[0], values[1], values[2], values[3]);
						break;
					case 5:
						getVoiceCtl().setTrunkBoolEx(registry.getKey(), value, values[0], values[1], values[2], values[3], values[4]);
						break;
					default:
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, 
								new Object[]{values.length});
				}
			}
			else if (registry.isStr1() || registry.isStrN())
			{
				String value = registry.getStrValueN(setting, lineSetting);
				Variant[] values = getParameters(registry);
				
				switch(values.length)
				{
					case 1:
						getVoiceCtl().setTrunkStringEx(registry.getKey(), value, values[0]);
						break;
					case 2:
						getVoiceCtl().setTrunkStringEx(registry.getKey(), value, values[0], values[1]);
						break;
					case 3:
						getVoiceCtl().setTrunkStringEx(registry.getKey(), value, values[0], values[1], values[2]);
						break;
					case 4:
						getVoiceCtl().setTrunkStringEx(registry.getKey(), value, values[0], values[1], values[2], values[3]);
						break;
					case 5:
						getVoiceCtl().setTrunkStringEx(registry.getKey(), value, values[0], values[1], values[2], values[3], values[4]);
						break;
					default:
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, 
								new Object[]{values.length});
				}
			}
		}
	}

	private Variant[] getParameters(RegistryEntry registry) throws ComJniException
	{
		// Converts each Integer parameter to an int Variant in the same order; an empty parameter
		// array yields an empty Variant array.
		Integer[] intParams = registry.getParameters();
		Variant[] values = new Variant[intParams.length];
		
		for (int i=0;i<intParams.length;i++)
		{
			values[i] = new Variant();
			values[i].setInt(intParams[i]);
		}
		return values;
	}

	public void updateConfiguration(PhoneEngineSetting pSetting,
			PhoneLineSetting lSetting, String config) throws InvalidEngineSettingsException
	{
		// Both settings are replaced before reconfiguring so defaults and registry values are
		// computed from the new ones; the config argument is passed on as the locale name.
		setPhoneSetting(pSetting);
		setLineSetting(lSetting);
		
		// While configure runs validateVoice blocks operations, and they stay blocked if it
		// throws.
		configure(config);
	}

	/**
	 * Answers a call from the PSTN.
	 */
	public void answerCall() throws PhoneHalException
	{
		// Does not touch the async busy flag; control errors are wrapped in PhoneHalException with
		// the control's message appended.
		validateVoice();
		try
		{
			getVoiceCtl().answerCall();
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[77] + ex.toString());
		}
	}

	/**
	 * Rejects an incoming call.
	 */
	public void rejectCall() throws PhoneHalException
	{
		validateVoice();
		boolean rejectSucceeded = true;
		// When reading the tech type throws, rejectSucceeded turns false, which alone skips the
		// restore write below, and the reject is still attempted.
		int protocol = 1003;
		try
		{
			try
			{
				protocol = getVoiceCtl().getTrunkTechType();
				if (protocol == 1003 && rejectDropCause > 0)
				{
					// Key 3667, the same value as R4GC_DROP_CALL_CAUSE, takes the reject cause
					// only on type 1003 and only when that cause is above zero.
					getVoiceCtl().setTrunkInt(3667, rejectDropCause);
				}
			}
			catch (final ComJniException ex)
			{
				showDebug(strings[81] + ex.toString());
				rejectSucceeded = false;
			}

			getVoiceCtl().rejectCall();

			// as soon as the call is rejected we need to reset the trunk int registry.
			if (rejectSucceeded && protocol == 1003 && normalDropCause > 0)
			{
				// Restores the normal cause after a successful reject so later drops on this trunk
				// use it; with the defaults, 17 is set for the reject and 16 written back
				// afterwards.
				getVoiceCtl().setTrunkInt(3667, normalDropCause);
			}
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[82] + ex.toString());
		}
	}

	public void callTransferTarget(String dialString, int timeout) throws PhoneHalException
	{
		validateVoice();
		
		// An empty dial string is refused before any timeout is written; a null one fails on
		// length().
		if (dialString.length() == 0)
		{
			throw new PhoneHalException(strings[55]);
		}
		setCallTimeout(timeout);
		try
		{
			// Same dial sequence as call but with a false boolean Variant, and without the trunk
			// state checks that call makes afterwards.
			Variant b50hz = new Variant();
			boolean is50Hz = false;
			b50hz.setBoolean(is50Hz);

			// The busy flag is set before makeCall so awaitAsyncComplete blocks until the flag is
			// cleared or 300000 ms pass.
			setAsyncInProgress(true);
			getVoiceCtl().makeCall(dialString, b50hz);
			awaitAsyncComplete();
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[52] + ex.toString());
		}
	}

	/**
	 * Places a call.
	 * 
	 * @param dialString - Phone number to dial
	 * @param timeout - operation timeout
	 * @throws PhoneHalException - Dialing or asynchronous operation wait error conditions
	 */
	public void call(String dialString, int timeout) throws PhoneHalException
	{
		validateVoice();
		
		if (dialString.length() == 0)
		{
			throw new PhoneHalException(strings[55]);
		}
		
		setCallTimeout(timeout);
		try
		{			
			Variant b50hz = new Variant();
			// call passes true in this Variant where callTransferTarget passes false.
			boolean is50Hz = true;
			b50hz.setBoolean(is50Hz);

			setAsyncInProgress(true);
			getVoiceCtl().makeCall(dialString, b50hz);
			awaitAsyncComplete();
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[52] + ex.toString());
		}
		
		// Once dialing completes, state 107 with glare detected and state 104 both become
		// PhoneHalException; any other state returns normally.
		try
		{
			// check the trunk state after dialing
			if (getVoiceCtl().getTrunkState() == 107)
			{
				// test for "glare"
				if (getVoiceCtl().getGlareDetected())
				{
					throw new PhoneHalException(strings[54]);
				}
			}
			else if (getVoiceCtl().getTrunkState() == 104)
			{
				throw new PhoneHalException(strings[53]);
			}
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[56] + ex.toString());
		}
	}

	/**
	 * Places a call to an extension.
	 * 
	 * @param extension - Extension to call
	 * @param timeout - operation timeout
	 * @throws PhoneHalException - Dialing or asynchronous operation wait error conditions
	 */
	public void callExtension(String extension, int timeout) throws PhoneHalException
	{
		validateVoice();
		setCallTimeout(timeout);

		try
		{
			// Media type 2002 enables analysis with key 285 and writes the extension to dial key
			// 284 wrapped in commas, so 123 becomes ",123,"; trunk type 1003 transfers to the
			// extension plus a trailing comma and waits; any other combination only logs.
			if (getVoiceCtl().getMediaTechType() == 2002)
			{
				showDebug(strings[38] + extension + strings[37]);
				
				getVoiceCtl().setMediaBoolEx(285, true);
				
				if (extension.length() > 0)
				{
					getVoiceCtl().setMediaStringEx(284,
							"," + extension + ",");
				}
				else
				{
					getVoiceCtl().setMediaStringEx(284, "");
				}
			}
			else if (getVoiceCtl().getTrunkTechType() == 1003)
			{
				showDebug(strings[38] + extension + strings[37]);

				setAsyncInProgress(true);
				// The busy flag is set before trunkTransfer so awaitAsyncComplete waits for the
				// transfer to finish.
				getVoiceCtl().trunkTransfer(extension + ",");
				awaitAsyncComplete();
			}
			else
			{
				showDebug(strings[39] + extension + strings[37]);
			}
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[40] + ex.toString());
		}
	}

    /**
     * Perform call progress for a destination number.
     * 
     * @param destNumber
     *            The destination number.
     * @return return the result of the call progress.
     */
    public CallConnectResult getCallProgressResult(String destNumber) {
        // result ends as a call progress code (7 to 18, or 256) or a connection type (1 to 4)
        // before convertConnectResult maps it; length stays 0 unless an answer size is read.
        int result;
        int length = 0;

        try {

            // Before getting call result, note the trunk state.
            //
            int state = getVoiceCtl().getTrunkState();

            // Get result from VoiceCom.
            //
            if (getPhoneSetting().getUseVirtualPhone() == false) {
                // Key 203 holds the analysis result; -1 is taken as 10 whatever the trunk state,
                // and only the debug message differs.
                result = getVoiceCtl().getMediaInt(203);

                if (result == -1) {
                    if (state == 107) {
                        result = 10;
                        showDebug(z[7]);
                    } else {
                        result = 10;
                        showDebug(new StringBuilder().append(z[10]).append(state).toString());
                    }
                }
            } else if (state == 112) {
                // The virtual phone reads no analysis: state 112 gives 8, mapped to NO_ANSWER, and
                // any other state gives 10.
                result = 8;
            } else {
                result = 10;
            }

            // Generic text with the raw code; each known code replaces it below, and for 10 the
            // connect handling overwrites it.
            setConnectResultText(new StringBuilder().append(z[6]).append(result).append(".").toString());

            switch (result) {
                case 7:
                    setConnectResultText(new StringBuilder().append(z[20]).append(destNumber).append(".")
                            .toString());
                    break;

                case 8:
                    setConnectResultText(new StringBuilder().append(z[11]).append(destNumber).append(".")
                            .toString());
                    break;

                case 9:
                    setConnectResultText(new StringBuilder().append(z[19]).append(destNumber).append(".")
                            .toString());
                    break;

                case 11:
                    setConnectResultText(new StringBuilder().append(z[8]).append(destNumber).append(".")
                            .toString());
                    break;

                case 12:
                    setConnectResultText(new StringBuilder().append(z[22]).append(destNumber).append(".")
                            .toString());
                    break;

                case 17:
                    setConnectResultText(new StringBuilder().append(z[13]).append(destNumber).append(".")
                            .toString());
                    break;

                case 18:
                    setConnectResultText(new StringBuilder().append(z[18]).append(destNumber).append(".")
                            .toString());
                    break;

                case 256:
                    setConnectResultText(new StringBuilder().append(z[14]).append(destNumber).append(".")
                            .toString());
                    break;

                case 10:

                    // We succeeded. But before we return, find out the call
                    // progress.
                    //
                    if (getVoiceCtl().getTrunkState() == 112) {
                        // A result of 10 with the trunk already in state 112 becomes 256, mapped
                        // to ANALYSIS_ERROR; on type 1003 the text also carries the values of
                        // trunk keys 537 and 538.
                        result = 256;
                        try {
                            if (getVoiceCtl().getTrunkTechType() == 1003) {
                                int cause = getVoiceCtl().getTrunkInt(537);

                                String position = getVoiceCtl().getTrunkStr(538);

                                setConnectResultText(new StringBuilder().append(z[27]).append(destNumber)
                                        .append(z[30]).append(cause).append(z[17]).append(position).toString());
                            } else {
                                setConnectResultText(new StringBuilder().append(z[9]).append(destNumber).append(".")
                                        .toString());
                            }
                        } catch (Exception e) {
                            setConnectResultText(new StringBuilder().append(z[23]).append(destNumber)
                                    .append(z[17]).append(e.getMessage()).toString());
                        }
                    } else {

                        // On virtual phone the progress is always 3.
                        //
                        if ((getPhoneSetting().getUseVirtualPhone() == false)) {
                            // Key 200 gives the connection type, 1 to 4; the virtual phone always
                            // uses 3.
                            result = getVoiceCtl().getMediaInt(200);
                        } else {
                            result = 3;
                        }

                        switch (result) {

                            case 1:
                                if (getVoiceCtl().getMediaTechType() == 2002) {
                                    // Answer size from key 201 multiplied by 10; a reading of 350,
                                    // for example, gives length 3500.
                                    length = getVoiceCtl().getMediaInt(201) * 10;
                                }
                                setConnectResultText(z[15]);
                                break;

                            case 2:
                                setConnectResultText(z[12]);
                                break;

                            case 3:
                                if (getVoiceCtl().getMediaTechType() == 2002) {
                                    length = getVoiceCtl().getMediaInt(201) * 10;
                                }
                                setConnectResultText(z[25]);
                                break;

                            case 4:
                                setConnectResultText(z[16]);
                                break;

                            default:
                                // Unknown progress is treated as 3.
                                showDebug(new StringBuilder().append(z[29]).append(result).append(z[26])
                                        .toString());
                                // An unknown connection type is reported as 3, which maps to
                                // VOICE_DETECT, and its answer size is still read on media type
                                // 2002.
                                result = 3;
                                if (getVoiceCtl().getMediaTechType() == 2002) {
                                    length = getVoiceCtl().getMediaInt(201) * 10;
                                }
                                setConnectResultText(z[25]);
                                showDebug(getConnectResultText());
                                break;
                        }
                    }

                    // If the length of the call is greater than the machine
                    // detect threshold, switch to machine detect.
                    //
                    if ((result == 3)
                            && (getPhoneSetting().getUseVirtualPhone() == false)
                            && (length > getPhoneSetting().getMachineDetectThreshold() * 1000)) {
                        logWarn(LogMessages.PHONE_CHANGED_TO_MACHINE_DETECT, new Object[] {});

                        // With a machine detect threshold of 3 the limit is 3000, so type 3 with
                        // length 3500 switches to 4, MACHINE_DETECT; the virtual phone never
                        // switches.
                        result = 4;
                        setConnectResultText(z[16]);
                    }

                    break;

                // Any code outside the listed cases throws here, so the disconnect and logging
                // below do not run.
                default:
                    throw new PhoneHalException(new StringBuilder().append(z[21]).append(result).append(
                            z[28]).append(destNumber).append(".").toString());
            }
        } catch (ComJniException e) {
            throw new PhoneHalException(new StringBuilder().append(z[24]).append(e.toString()).toString());
        }

        // A trunk left in state 112 after the analysis is disconnected; errors here are ignored so
        // the result is still returned.
        try {
            if (getVoiceCtl().getTrunkState() == 112) {
                getVoiceCtl().disconnectCall();
            }
        } catch (ComJniException e) {
            // Logged by the exception logging aspect; go on.
        }

        // Return the call progress value with a metric
        if (length == 0) {
            // Logs the line number and result text, adding the length only when an answer size was
            // read.
            logInfo(LogMessages.PHONE_CONNECT_RESULT, new Object[] {getLineSetting().getLineNumber(),
                    getConnectResultText() });
        } else {
            logInfo(LogMessages.PHONE_CONNECT_RESULT_LENGTH, new Object[] {getLineSetting().getLineNumber(),
                    getConnectResultText(), length });
        }

        // return the result.
        //
        return convertConnectResult(result);
    }

    /**
     * Pick up a phone line using VoiceBoard.
     * 
     * @throws PhoneHalException
     *             upon any internal error.
     */
    public void pickup() {
        validateVoice();

        try {
            Variant ticket = new Variant();
            ticket.setBoolean(false);
            // makeCall with an empty dial string and a false Variant; unlike call, the busy flag
            // is not set and nothing is awaited.
            getVoiceCtl().makeCall("", ticket);
        } catch (ComJniException e) {
            throw new PhoneHalException(new StringBuilder().append(z[45]).append(e.toString()).toString());
        }
    }

    /**
     * Perform a flash (hookflash) on the line on behalf of the caller. This
     * method returns after the flash/ hookflash is complete.
     * 
     * @throws PhoneHalException
     *             upon any internal error.
     */
    public void flash() {
        validateVoice();

        try {
            // On media type 2002 send the flash with progress detection disabled.
            //
            if (getVoiceCtl().getMediaTechType() == 2002) {
                // Analysis via key 285 is turned off while the "&" dial string is sent and turned
                // back on after; other media types play "&" as digits instead.
                getVoiceCtl().setMediaBoolEx(285, false);
                getVoiceCtl().setMediaString(284, "&");
                getVoiceCtl().setMediaBoolEx(285, true);
                return;
            }

            getVoiceCtl().playDigits("&");
        } catch (ComJniException e) {
            throw new PhoneHalException(new StringBuilder().append(z[33]).append(e.toString()).toString());
        }

    }

    /**
     * This puts the agent associated with this object on HOLD.
     */
    public boolean hold() {
        // Pending async work is awaited before the validity check, so hold can block up to 300000
        // ms before failing on an unusable line.
        awaitAsyncComplete();
        validateVoice();

        try {
            // Check if the card supports tandem hold/unhold,
            // do it if possible.
            //
            if (getVoiceCtl().getTrunkTechType() == 1003) {
                // Up to 40 polls of 250 ms for state 3; true is returned even if the state has not
                // reached 3 after about 10 s.
                int tries = 40;
                getVoiceCtl().trunkHold();
                showDebug(new StringBuilder().append(z[62]).append(getVoiceCtl().getTrunkState()).toString());
                // Need to wait for a moment for the transition state to finish.
                while (getVoiceCtl().getTrunkState() != 3 && tries-- > 0) {
                    sleep(250);
                }

                return true; // True = made vendor specific tandem hold.
            }
        } catch (ComJniException e) {
            showError(new StringBuilder().append(z[61]).append(e.toString()).toString());
            // Drop through - we can't do anything..
        }

        // false means no tandem hold was made, either because the trunk is not type 1003 or
        // because a control error was logged.
        return false;
    }

    /**
     * This takes the agent associated with this object off HOLD.
     */
    public boolean unhold() {
        awaitAsyncComplete();
        validateVoice();

        try {
            // Check if the card supports tandem hold/unhold,
            // do it if possible.
            //
            if (getVoiceCtl().getTrunkTechType() == 1003) {
                // Same pattern as hold but retrieves the call and waits for state 107, the state
                // isConnected treats as connected.
                int tries = 40;
                getVoiceCtl().trunkHoldRetrieve();
                showDebug(new StringBuilder().append(z[0]).append(getVoiceCtl().getTrunkState()).toString());
                // Need to wait for a moment for the transition state to finish
                while (getVoiceCtl().getTrunkState() != 107 && tries-- > 0) {
                    sleep(250);
                }

                return true; // True = made vendor specific tandem unhold.
            }

        } catch (ComJniException e) {
            showError(new StringBuilder().append(z[1]).append(e.toString()).toString());
            // Drop through - we can't do anything..
        }

        return false;
    }

    public TransferResult blindTransfer(String transferNumber) {
        awaitAsyncComplete();
        validateVoice();
        TransferResult theResult = TransferResult.SUCCESS;

        try {
            if (getVoiceCtl().getTrunkTechType() == 1003) {

                // On type 1003 the blind transfer waits up to 40 polls of 250 ms for state 3 and
                // reports SUCCESS either way; without support it reports NOT_SUPPORT.
                if (getVoiceCtl().trunkTransferBlindSupported() == true) {
                    int tries = 40;
                    getVoiceCtl().trunkTransferBlind(transferNumber);
                    showDebug(new StringBuilder().append(z[74]).append(getVoiceCtl().getTrunkState())
                            .toString());
                    // Need to wait for a moment for the transition state to
                    // finish.
                    while (getVoiceCtl().getTrunkState() != 3 && tries-- > 0) {
                        sleep(250);
                    }
                    return theResult;
                } else {
                    showError(z[75]);
                    theResult = TransferResult.NOT_SUPPORT;
                }
            } else {
                // Other trunk types write a prefix plus the number to media dial key 284 and still
                // report SUCCESS.
                getVoiceCtl().setMediaStringEx(284,
                        new StringBuilder().append(z[76]).append(transferNumber).toString());
            }
        } catch (ComJniException e) {
            showError(new StringBuilder().append(z[43]).append(e.toString()).toString());
            theResult = TransferResult.ERROR;
        }

        return theResult;
    }

    /**
     * This completes a consultative transfer of the call associated with this
     * object.
     */
    public TransferResult consultativeAttendedTransfer() {
        showDebug(z[58]);
        awaitAsyncComplete();
        validateVoice();
        TransferResult theResult = TransferResult.SUCCESS;
        try {
            // Only type 1003 with consultative transfer support can succeed; every other trunk
            // type reports NOT_SUPPORT.
            if (getVoiceCtl().getTrunkTechType() == 1003) {

                if (getVoiceCtl().trunkTransferConsultativeSupported() == true) {
                    int tries = 40;
                    showDebug(new StringBuilder().append(z[59]).append(getVoiceCtl().getTrunkState())
                            .toString());
                    getVoiceCtl().trunkTransferConsultative();
                    showDebug(new StringBuilder().append(z[60]).append(getVoiceCtl().getTrunkState())
                            .toString());
                    // Need to wait for a moment for the transition state to
                    // finish.
                    while (getVoiceCtl().getTrunkState() != 3 && tries-- > 0) {
                        sleep(250);
                    }
                    return theResult;
                } else {
                    showError(z[57]);
                    theResult = TransferResult.NOT_SUPPORT;
                }
            } else {
                theResult = TransferResult.NOT_SUPPORT;
            }

        } catch (ComJniException e) {
            showError(new StringBuilder().append(z[43]).append(e.toString()).toString());
            theResult = TransferResult.ERROR;
        } catch (Throwable e) {
            showError(new StringBuilder().append(z[43]).append(e.toString()).toString());
            theResult = TransferResult.ERROR;
        }

        return theResult;
    }

    /**
     * This transfers the agent associated with this object to the given
     * transfer number.
     */
    public TransferResult attendedTransfer(String transferNumber) {
        awaitAsyncComplete();
        validateVoice();
        TransferResult theResult = TransferResult.SUCCESS;

        try {
            if (getVoiceCtl().getTrunkTechType() == 1003) {

                if (getVoiceCtl().trunkTransferSupervisedSupported() == true) {
                    int tries = 40;
                    // Waits until state 3, 107 or 109 or until 40 tries pass, then maps the state
                    // read next: 3 SUCCESS, 107 NO_ANSWER, 109 DISCONNECTED, anything else ERROR.
                    getVoiceCtl().trunkTransfer(transferNumber);
                    showDebug(new StringBuilder().append(z[44]).append(getVoiceCtl().getTrunkState())
                            .toString());
                    // Need to wait for a moment for the transition state
                    // to finish.
                    while (getVoiceCtl().getTrunkState() != 3
                            && getVoiceCtl().getTrunkState() != 107
                            && getVoiceCtl().getTrunkState() != 109
                            && tries-- > 0) {
                        sleep(250);
                    }
                    switch (getVoiceCtl().getTrunkState()) {
                        case 3:
                            return TransferResult.SUCCESS;
                        case 107:
                            return TransferResult.NO_ANSWER;
                        case 109:
                            return TransferResult.DISCONNECTED;
                        default:
                            return TransferResult.ERROR;
                    }
                } else {
                    showError(z[42]);
                    theResult = TransferResult.NOT_SUPPORT;
                }
            } else {
                theResult = TransferResult.NOT_SUPPORT;
            }
        } catch (ComJniException e) {
            showError(new StringBuilder().append(z[43]).append(e.toString()).toString());
            theResult = TransferResult.ERROR;
        }
        return theResult;
    }

    /**
     * Drop the phone line - after this call all associated resources with this
     * object will be dealt with.
     * 
     * @throws PhoneHalException
     *             if the call cannot be disconnected.
     */
    public void hangup() {
        // hangup skips validateVoice, so it also runs on a non-operational line, but the control
        // must exist.
        try {
            // Kill current voice playback (if any).
            if (getVoiceCtl().getMediaState() != 3) {
                // Media abort errors are swallowed so the trunk disconnect still runs.
                getVoiceCtl().abortMedia();
            }
        } catch (ComJniException e) {
            // Not important exception. Simply log and go on.
        }

        try {
            int state = getVoiceCtl().getTrunkState();

            // Don't call disconnect if we're already disconnected or in middle
            // of a disconnect
            if (state != 3 && state != 110) {
                showDebug(z[3]);
                getVoiceCtl().disconnectCall();
            }

            // Wait while the trunk is still in the middle of a disconnect.
            //
            while (getVoiceCtl().getTrunkState() == 110) {
                // This wait has no tries limit; it lasts as long as the trunk reports 110, in 250
                // ms steps.
                sleep(250);
            }
        } catch (ComJniException e) {
            throw new PhoneHalException(new StringBuilder().append(z[2]).append(e.toString()).toString());
        } finally {
            // We have to reset the async in progress
            // here because there's no chance to come
            // back out.
            setAsyncInProgress(false);
        }
    }

    /**
     * Clear any queued DTMF tones that the phone engine has detected but has
     * not yet processed.
     */
    public void clearDigits() {
        validateVoice();

        try {
            // Only clears when digits are queued; control errors are logged, not thrown.
            if (getVoiceCtl().getNrDigits() > 0) {
                getVoiceCtl().clearDigits();
            }
        } catch (ComJniException e) {
            showDebug(new StringBuilder().append(z[5]).append(e.toString()).toString());
        }
    }

    /**
     * Return any queued DTMF tones that the phone engine has detected but has
     * not yet processed.
     */
    public String getPendingDigits() {
        String inDigits = "";

        validateVoice();
        awaitAsyncComplete();

        try {
            if (getVoiceCtl().getNrDigits() > 0) {
                // Reads exactly as many digits as the control reports queued; returns "" when none
                // are queued or on a control error.
                inDigits = getVoiceCtl().getDigits(getVoiceCtl().getNrDigits());
            }
        } catch (ComJniException e) {
            showDebug(new StringBuilder().append(z[51]).append(e.toString()).toString());
        }

        return inDigits;
    }

    /**
     * Return the digits from VoiceCom.
     */
    public String getVirtualPhoneDigits(int nrDigitsWanted, int timeout, String pattern) throws PhoneHalException {
        String digits = "";

        validateVoice();
        awaitAsyncComplete();

        try {

            // Force interdigit timeout on virtual phone
            Variant interDigitTimeout = new Variant();
            // The same Variant is passed for both timeout arguments of getDigits, and the pattern
            // becomes the terminator string.
            interDigitTimeout.setInt(timeout);

            // Force terminator digits on virtual phone
            Variant terminatorStr = new Variant();
            terminatorStr.setString(pattern);

            digits = getVoiceCtl().getDigits(nrDigitsWanted, interDigitTimeout, interDigitTimeout, terminatorStr);
        } catch (ComJniException e) {
            throw new PhoneHalException(e.toString());
        }

        return digits;
    }

    /**
     * Enable or disable incoming calls on this line.
     */
    public void setEnableIncomingCall(boolean enable) {
        try {
            showDebug(new StringBuilder().append(z[49]).append(enable).toString());
            // Control errors become PhoneHalException without the underlying message.
            getVoiceCtl().setEnableIncomingCalls(enable);
        } catch (ComJniException e) {
            throw new PhoneHalException(z[50]);
        }
    }

    /**
     * Check whether the trunk state of the agent is healthy. A voice
     * object/agent is healthy unless its trunk state is 7.
     * 
     * @return <code>true</code> if the trunk state is healthy
     * @throws ComJniException
     *             if there is a problem getting the trunk state from VoiceCom.
     */
    public boolean isHealthy() throws ComJniException {
        // Only trunk state 7 counts as unhealthy, the same state initialize refuses.
        if (getVoiceCtl().getTrunkState() != 7) {
            return true;
        }
        return false;
    }

	/**
	 * Shared play pattern: wait for earlier async work, set the busy flag (which enables async on
	 * the control), start playback, clear the flag on failure before rethrowing, and wait for
	 * completion unless nonBlocking.
	 */
	public void playFile(String filename, boolean nonBlocking) throws PhoneHalException {
		this.validateVoice();
		this.validateConnection();
		this.awaitAsyncComplete();
		
		try {
			this.setAsyncInProgress(true);
			
			// Names ending, case-insensitively, with the strings[4] suffix are played with an
			// extra int Variant of 3; others use the plain call.
			if (filename.toLowerCase().endsWith(strings[4])) {
				Variant var = new Variant();
				var.setInt(3);
				
				this.getVoiceCtl().playFile(filename, var);
			} else {
				this.getVoiceCtl().playFile(filename);
			}
		} catch (ComJniException jniEx) {
			this.setAsyncInProgress(false);
			throw new PhoneHalException(jniEx.toString());
		}
		
		if (!nonBlocking) {
			// The flag check only skips an unneeded call, since awaitAsyncComplete returns at once
			// when the flag is clear.
			if (this.isAsyncInProgress()) {
				this.awaitAsyncComplete();
			}
		}
	}

	public void playCharacters(String text, boolean nonBlocking) throws PhoneHalException {
		// Text goes out in pieces of 25 characters; 60 characters become 25, 25 and 10, each piece
		// waiting for the one before.
		int contiguousCharSegLength = 25;
		String sendStr = "";
		String leftoverStr = text;
		
		this.validateVoice();
		this.validateConnection();
		this.awaitAsyncComplete();
		
		try {
			do {
				// An empty text still sends one empty playString because the loop runs at least
				// once.
				if (leftoverStr.length() <= contiguousCharSegLength) {
					sendStr = leftoverStr;
					leftoverStr = "";
				} else {
					sendStr = leftoverStr.substring(0, contiguousCharSegLength);
					leftoverStr = leftoverStr.substring(contiguousCharSegLength);
				}
				
				this.setAsyncInProgress(true);
				this.getVoiceCtl().playString(sendStr);
				
				// The last piece is not awaited here; only blocking callers wait for it below.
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

	/**
	 * The amount is passed as two ints, whole units and the remainder, for example 12 and 50.
	 */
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
	 * Unlike the other play methods, digits are sent without the isConnected check.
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

	public void record(String filename, int recordSeconds, boolean clearSilenceTimeout) throws PhoneHalException {
		this.validateVoice();
		this.validateConnection();
		this.awaitAsyncComplete();
		
		try {
			Variant beepVar = new Variant();
			// The first Variant is 3, the length is in seconds, and the silence value is 0 when
			// clearSilenceTimeout is set and 30 otherwise.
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
			
			// Recording waits for completion before returning; there is no nonBlocking option.
			this.getVoiceCtl().recordFile(filename, beepVar, lengthVar, silenceVar);
			this.awaitAsyncComplete();
		} catch (ComJniException jniEx) {
			this.setAsyncInProgress(false);
			throw new PhoneHalException(jniEx.toString());
		}
	}

	/**
	 * Records to the strings[88] target with 0 as the first Variant, the timeout as length and the
	 * query interval as silence value, both turned from ms into whole seconds by integer division:
	 * 1500 ms gives 1 and 800 ms gives 0. No validateVoice or connection check is made.
	 */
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
			this.setAsyncInProgress(false);
			throw new PhoneHalException(jniEx.toString());
		}
	}

	/**
	 * Needs an operational line, unlike the language call inside configure.
	 */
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
			// The line counts as offhook unless both trunk and media report state 3.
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
			
			// While the trunk reports 105, polls every 20 ms for up to 1000 ms; if it is still 105
			// an error is logged and the result is false.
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
			
			// Connected means state 107 or any state of 200 and above.
			if ((trunkState == 107) || (trunkState >= 200)) {
				result = true;
			}
		} catch (ComJniException jniEx) {
			throw new PhoneHalException(strings[80] + jniEx.toString());
		}
		
		return (result);
	}

	/**
	 * Throws PhoneHalException when initialize has not created the control or configure has not
	 * completed.
	 */
	private void validateVoice() {
		if ((this.getVoiceCtl() == null) || (!this.isOperational())) {
			throw new PhoneHalException(strings[85]);
		}
	}

	/**
	 * Used by the play and record methods; isConnected can take up to 1000 ms here while the trunk
	 * reports 105.
	 */
	private void validateConnection() throws PhoneHangupException {
		if (!this.isConnected()) {
			throw new PhoneHangupException(strings[78]);
		}
	}

	/**
	 * Polls the parent's busy flag every 100 ms for up to 300000 ms, 3000 polls, and returns once
	 * it is clear. After the timeout it clears the flag itself; if that fails, incoming calls are
	 * disabled, the parent is marked with setOnDeathThrone(true) and PhoneHalException is thrown.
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
	 * Maps codes from getCallProgressResult to CallConnectResult; 10 and 11 share
	 * OPERATOR_INTERCEPT and any unlisted code, such as 256, becomes ANALYSIS_ERROR.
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

	/**
	 * Interruption ends the sleep early and is swallowed, so the calling loops keep polling.
	 */
	@SuppressExceptionLogging
	private void sleep(int sleepMillis) {
		try {
			Thread.sleep(sleepMillis);
		} catch (InterruptedException ex) {
			
		}
	}

	/**
	 * Both log helpers read the line number, so lineSetting must be set before either is called.
	 */
	private void showDebug(String message) {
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
	 * The flag lives in the parent LineWrapper, so anything else holding that parent shares it.
	 */
	public boolean isAsyncInProgress() {
		return (this.getParent().isAsyncInProgress());
	}

	public void setAsyncInProgress(boolean asyncInProgress) {
		// The parent flag is updated before the control call; if enabling or disabling async
		// fails, the flag has already changed and PhoneHalException is thrown.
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
	 * Timeouts of zero or less leave the current setting; others are multiplied by 100, so 30
	 * becomes 3000, and go to media key 275 on media type 2002 or trunk key 503 on type 1003, with
	 * control errors only logged.
	 */
	private void setCallTimeout(int callTimeoutSeconds) {
		if (callTimeoutSeconds > 0) {
			try {
				if (this.getVoiceCtl().getMediaTechType() == 2002) {
					this.getVoiceCtl().setMediaInt(275, callTimeoutSeconds * 100);
				} else if (this.getVoiceCtl().getTrunkTechType() == 1003) {
					this.getVoiceCtl().setTrunkInt(503, callTimeoutSeconds * 100);
				}
			} catch (ComJniException jniEx) {
				this.showDebug(strings[35] + callTimeoutSeconds + strings[34] + jniEx.toString());
			}
		}
	}

	/**
	 * Only configure reads this list, so it takes effect at the next initialize or
	 * updateConfiguration.
	 */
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
		// A one-character input has that character XORed with 0x23; longer inputs are returned as
		// their characters unchanged.
		char[] chars = encoded.toCharArray();
		
		if (chars.length == 1) {
			chars[0] ^= 0x23;
		}
		
		return (chars);
	}

	// Second step of decoding: masks each character with a rotating five-value key
	private static String decodeString(char[] chars) {
		// XORs each character with one of five values chosen by index % 5, so index 7 uses the
		// third value, 87, and returns the interned result.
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
