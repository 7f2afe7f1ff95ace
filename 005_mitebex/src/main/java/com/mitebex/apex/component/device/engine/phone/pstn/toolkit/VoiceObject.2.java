package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.InvalidEngineSettingsException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.pstn.GlobalCallProfile;
import com.mitebex.apex.component.device.engine.phone.pstn.LineWrapper;
import com.mitebex.apex.component.device.engine.phone.pstn.RegistryEntry;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Variant;

import jacozoom.ADXVoiceLib.ADXVoice;

import java.util.Map;

/**
 * Binds one ADXVoice control to the trunk of one phone line and drives its life cycle: initialize
 * assigns and configures it, reset clears a live trunk and media channel, and release tears them
 * down.
 */
public class VoiceObject extends TelviRoObject {

	/**
	 * Receives the control's voice events once initialize has registered it as the listener.
	 */
	private LineWrapper parent = null;

	// encoded message texts, filled in by the static initializer
	private static final String[] STRINGS;

	/**
	 * Create a VoiceObject
	 * 
	 * @param parent LineWrapper
	 */
	public VoiceObject(final LineWrapper parent) {
		super();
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
			int res = getVoiceCtl().hwKeyGetCell(8, voiceDevs);
			// A result of zero or less is treated as no voice hardware, and initialization stops
			// before any trunk is assigned.
			if (res <= 0) {
				throw new InvalidEngineSettingsException(STRINGS[63]);
			}
		}
		if (getLineSetting().getLineNumber() <= 0 ||
			getLineSetting().getLineNumber() > getVoiceCtl().getTrunkCount()) {
			throw new InvalidEngineSettingsException(
				STRINGS[67] + getLineSetting().getLineNumber() + STRINGS[73]);
		}
		// Every configured entry is logged here, whatever its type. Only the Integer entries are
		// applied later, and only on a GlobalCall trunk. callProfile must not be null.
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
		getVoiceCtl().add_IADXVoiceEventsListener(this.parent);
		if (getVoiceCtl().getTrunkState() == 7) {
			throw new InvalidEngineSettingsException(STRINGS[65]);
		}
		if (getPhoneSetting().getUseVirtualPhone()) {
			logInfo(LogMessages.PHONE_USING_SIMULATOR);
		} else {
			// A ComJniException while reading the tech type or applying GlobalCall values is only
			// shown as debug output, and initialization goes on.
			try {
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
						getVoiceCtl().trunkUnassign();
					} catch (ComJniException ex) {
						// ignore
					}
					// PhoneHalException is not a ComJniException, so it leaves initialize instead
					// of reaching the catch below. The trunk is unassigned first, and a failure to
					// unassign is ignored.
					throw new PhoneHalException(STRINGS[64] + techType + STRINGS[68]);
				}
			} catch (ComJniException anEx) {
				showDebug(STRINGS[66] + anEx.toString());
			}
		}
		getVoiceCtl().setHangupIsRuntimeError(false);
		getVoiceCtl().disableAsync();
		getVoiceCtl().enableAsyncCompleteEvent();
		getVoiceCtl().setEnableIncomingCalls(true);
		configure(localeName);
		setOperational(true);
		showDebug(STRINGS[70]);
	}

	/**
	 * Engine release method
	 */
	public void release() {
		// If the channel query fails, both flags stay false and nothing is torn down. A channel of
		// -1 counts as not assigned.
		boolean isMediaAssign = false;
		boolean isTrunkAssign = false;
		setOperational(false);
		if (getVoiceCtl() != null) {
			showDebug(STRINGS[87]);
			try {
				isMediaAssign = getVoiceCtl().getMediaChannel() != -1;
				isTrunkAssign = getVoiceCtl().getTrunkChannel() != -1;
			} catch (ComJniException ex) {
				// ignore
			}
			// Media is stopped before the call is disconnected, and the call is disconnected
			// before anything is unassigned. Media is only handled when a trunk is assigned.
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
		boolean isMediaAssign = false;
		boolean isTrunkAssign = false;
		// A failed query leaves both flags false, so neither reset runs. Incoming calls are still
		// re-enabled below.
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
		getVoiceCtl().setEnableIncomingCalls(true);
	}
	
	/**
	 * Engine stop media method
	 */
	@SuppressExceptionLogging
	private void stopMedia() {
		// Errors are swallowed so that release can go on with the disconnect and unassign steps.
		showDebug(STRINGS[83]);
		try {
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
		// Each step has its own try block, so one failing step does not skip the rest. The trunk
		// is always unassigned last.
		showDebug(STRINGS[86]);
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
		// Operational stays false if any control call fails. That failure is rethrown as
		// InvalidEngineSettingsException.
		setOperational(false);
		showDebug(STRINGS[31]);
		try {
			// nothing is configured for trunk tech type 1001
			if (getVoiceCtl().getTrunkTechType() != 1001) {
				getVoiceCtl().setEnableDigitDetected(true);
				// media element configuration
				if (getMediaEntries() == null) {
					logWarn(LogMessages.PHONE_SET_MEIDIA_DEFAULT);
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
				// The tech types are read again here because the branches below depend on both the
				// trunk and the media type.
				int trunkTechType = getVoiceCtl().getTrunkTechType();
				int mediaTechType = getVoiceCtl().getMediaTechType();
				// trunk element general configuration
				if (trunkTechType == 1003) {
					if (getGcTrunkEntries() == null) {
						logWarn(LogMessages.PHONE_SET_GCTURNK_DEFAULT);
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
					getVoiceCtl().setMediaInts(220,
						getLineSetting().getAnswerOnRing(),
						rings, timeout);
				}
			}
			getVoiceCtl().setLanguage(localeName);
			setOperational(true);
		} catch (ComJniException anEx) {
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
		// Only called when getMediaEntries() is not null. An entry that matches none of the type
		// checks is skipped.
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
				Integer val = entry.getIntValueN(getPhoneSetting(), getLineSetting());
				Variant[] params = getParameters(entry);
				// Between 1 and 5 extra parameters are supported. Any other count, including zero,
				// is logged and that entry is skipped, while the loop continues with the next
				// entry.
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
}
