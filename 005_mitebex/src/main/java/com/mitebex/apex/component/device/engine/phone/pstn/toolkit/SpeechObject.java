package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.exceptions.InvalidEngineSettingsException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.inzoom.comjni.ComJniException;

import jacozoom.APExtensions.Speech;

import java.io.File;

public class SpeechObject extends TelviRoObject {
	// Constants
	private static final short DEFAULT_TTS_PERSONALITY_INDEX = 0;	

	// Member Variables
	private transient Speech ttsBridge = null;
	private transient PhoneEngineSetting phoneSetting = null;
	private transient boolean ttsSupported = false;
	
	public SpeechObject() {
		
	}
	
	/**
	 * @param phoneSetting
	 */
	public void initialize(PhoneEngineSetting phoneSetting) {
		setPhoneSetting(phoneSetting);
		
		setTTSSupported(true);
		
		try
		{
			setTTSBridge(new Speech());
		}
		catch (ComJniException e) {
			setTTSSupported(false);
		}
	}	
	
	public void release() {
		setTTSBridge(null);
	}	
	
	/**
	 * @param phoneSetting
	 * @throws InvalidEngineSettingsException
	 */
	public void updateConfiguration(PhoneEngineSetting phoneSetting) throws InvalidEngineSettingsException {
		setPhoneSetting(phoneSetting);
	}
	
	/**
	 * @param text
	 * @return the file holding the spoken text
	 * @throws PhoneHalException
	 */
	public File textToSpeech(String text) throws PhoneHalException {
		try
		{
			return new File(getTTSBridge().speak(getPersonalityIndex(), text));
		}
		catch (ComJniException e) {
			throw new PhoneHalException(e.toString());
		}
	}

	/**
	 * @return the index of the voice matching the configured personality, or the default index
	 * @throws PhoneHalException 
	 */
	private short getPersonalityIndex() throws PhoneHalException {
		short personalityIndex = DEFAULT_TTS_PERSONALITY_INDEX;
		
		String personality = getPhoneSetting().getTtsEnginePersonality();
		
		if (getTTSBridge() != null)
		{
			try
			{
				short numVoices = getTTSBridge().getVoiceCount();
				
				for (short i = 0; i < numVoices; i++) {
					if (personality.equalsIgnoreCase(getTTSBridge().getVoiceDescription(i)))
					{
						personalityIndex = i;
						break;
					}
				}
			}
			catch (ComJniException e) {
				throw new PhoneHalException(e.toString());
			}
		}
		
		return personalityIndex;
	}

	/**
	 * @return the phoneSetting
	 */
	private PhoneEngineSetting getPhoneSetting() {
		return phoneSetting;
	}

	/**
	 * @param phoneSetting the phoneSetting to set
	 */
	private void setPhoneSetting(PhoneEngineSetting phoneSetting) {
		this.phoneSetting = phoneSetting;
	}

	/**
	 * @return the ttsBridge
	 */
	private Speech getTTSBridge() {
		return ttsBridge;
	}

	/**
	 * @param ttsBridge the ttsBridge to set
	 */
	private void setTTSBridge(Speech ttsBridge) {
		this.ttsBridge = ttsBridge;
	}

	public boolean isTTSSupported() {
		if (getTTSBridge() != null && ttsSupported) {
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * @param ttSupported the ttsSupported to set
	 */
	private void setTTSSupported(boolean ttSupported) {
		this.ttsSupported = ttSupported;
		
		if (!ttSupported) { setTTSBridge(null); }
	}
}
