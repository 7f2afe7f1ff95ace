/*
 * Wraps a COM text-to-speech component for the phone engine. initialize stores the engine settings
 * and tries to create the Speech bridge; if creation fails, TTS is marked unsupported and the
 * bridge is dropped. textToSpeech chooses a voice by matching the configured personality name
 * against the bridge's voice descriptions, then returns a File for the path the bridge reports.
 * release clears the bridge, and updateConfiguration only replaces the settings, so later voice
 * lookups use the new personality.
 */
package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.exceptions.InvalidEngineSettingsException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.inzoom.comjni.ComJniException;

import jacozoom.APExtensions.Speech;

import java.io.File;

/**
 * This class acts as a bridge between PhoneHAL Engine and the Toolkit
 * Component.
 */
public class SpeechObject extends TelviRoObject {
	/**
	 * Null before initialize, after release, or when constructing the COM object failed;
	 * textToSpeech dereferences it directly, so it needs a successful initialize and no release
	 * since.
	 */
	private transient Speech ttsBridge = null;

	private transient PhoneEngineSetting phoneSetting = null;

	private transient boolean ttsSupported = false;

	private static final short DEFAULT_TTS_PERSONALITY_INDEX = 0;

	public void initialize(PhoneEngineSetting phoneEngineSetting) {
		setPhoneSetting(phoneEngineSetting);
		// Set before construction is attempted; on failure setTTSSupported(false) also clears the
		// bridge.
		setTTSSupported(true);
		try {
			setTTSBridge(new Speech());
		} catch (ComJniException exception) {
			setTTSSupported(false);
		}
	}

	public void release() {
		setTTSBridge(null);
	}

	public void updateConfiguration(
			PhoneEngineSetting phoneEngineSetting)
			throws InvalidEngineSettingsException {
		setPhoneSetting(phoneEngineSetting);
	}

	public File textToSpeech(String text) throws PhoneHalException {
		try {
			// The personality index is resolved on every call, so a changed setting takes effect
			// on the next conversion.
			String filename = getTTSBridge().speak(
					getPersonalityIndex(), text);
			return new File(filename);
		} catch (ComJniException exception) {
			throw new PhoneHalException(exception.toString());
		}
	}

	/**
	 * Does a linear, case-insensitive search over the bridge's voice descriptions; the first match
	 * wins, and with no match or no bridge it falls back to index 0. For example, voices "Mary"
	 * and "Mike" with setting "mike" give 1.
	 */
	private short getPersonalityIndex() throws PhoneHalException {
		short index = DEFAULT_TTS_PERSONALITY_INDEX;
		// Read before the bridge check, so the settings must already be set by initialize or
		// updateConfiguration.
		String targetPersonality = getPhoneSetting().getTtsEnginePersonality();
		if (getTTSBridge() != null) {
			try {
				short personalityCount = getTTSBridge().getVoiceCount();
				for (short personalityIndex = 0; personalityIndex < personalityCount; personalityIndex++) {
					if (targetPersonality.equalsIgnoreCase(getTTSBridge()
							.getVoiceDescription(personalityIndex))) {
						index = personalityIndex;
						break;
					}
				}
			} catch (ComJniException exception) {
				throw new PhoneHalException(exception.toString());
			}
		}
		return index;
	}

	private PhoneEngineSetting getPhoneSetting() {
		return phoneSetting;
	}

	private void setPhoneSetting(PhoneEngineSetting phoneSetting) {
		this.phoneSetting = phoneSetting;
	}

	private Speech getTTSBridge() {
		return ttsBridge;
	}

	private void setTTSBridge(Speech bridge) {
		this.ttsBridge = bridge;
	}

	public boolean isTTSSupported() {
		// Both tests are needed because release nulls the bridge while ttsSupported stays true.
		return (getTTSBridge() != null) && (ttsSupported);
	}

	private void setTTSSupported(boolean val) {
		this.ttsSupported = val;
		if (!val) {
			setTTSBridge(null);
		}
	}
}
