/*
 * Exposes a SIP engine's Configuration through typed getters. Each getter looks up one
 * ConfigurationParameterKey in getSettings() and falls back to an empty string, zero or a class
 * default when the parameter is missing. Registration entries are rebuilt on every call from the
 * SIP_REGISTRATION_XML_DESCRIPTION parameter into SipRegistrationSetting objects. checkData
 * validates those entries after the phone directory and TTS server checks. Two methods report
 * whether an incoming Configuration carries SIP keys, and clone wraps a clone of the settings in a
 * new instance.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.SipServerInfo;
import com.mitebex.foundation.utility.StringUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the key/value pairs of the SIP engine settings.
 * 
 */
public class SipEngineSetting extends EngineSetting {
	private static final long serialVersionUID = 8782976385486554906L;

	// Default behaviours
	private static final int DEFAULT_MACHINE_SILENCE = 1000;
	/**
	 * These defaults apply only when the key is absent; a present parameter's int value replaces
	 * them, with no quantity test.
	 */
	private static final int DEFAULT_HUMAN_SILENCE = 3000;
	private static final int DEFAULT_SILENCE_THRESHOLD = 0x100;
	private static final int DEFAULT_MAX_INBOUND_CALL = 1;

	// Default script package name for inbound calls
	private static final String DEFAULT_CALLIN_CONTACT_SCRIPT_PACKAGE = decode("");

	/**
	 * Element 0 names a system property, and element 1 is a prefix matched against that property's
	 * lower-cased value in checkData.
	 */
	private static final String[] STRINGS = { decode(""), decode("") };

	// Strings are stored in scrambled form and restored on class load
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Each char is XORed with a mask chosen by its index modulo 5, so the five masks repeat
		// along the string; for example, index 7 falls in case 2 and uses 122.
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 28;
				break;
			case 1:
				mask = 49;
				break;
			case 2:
				mask = 122;
				break;
			case 3:
				mask = 88;
				break;
			default:
				mask = 44;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		// intern() returns the pooled String instance, so equal decoded constants share one
		// object.
		return new String(chars).intern();
	}

	/**
	 * The protocol category is set to SIP before the settings are stored, and every getter reads
	 * through getSettings(), so the passed Configuration is the source for all values.
	 */
	public SipEngineSetting(Configuration configuration) {
		super();
		setProtocolCategory(MessageProtocol.SIP);
		setSettings(configuration);
	}
	
	/**
	 * Returns the value only when the parameter exists and holds at least one value; otherwise it
	 * returns an empty string, which checkData rejects.
	 */
	public String getPhoneEngineDirectory() {
        String value = "";
        ConfigurationParameter sipDirectory = getSettings().get(ConfigurationParameterKey.PHONE_ENGINE_DIRECTORY);

        if ((sipDirectory != null) && (sipDirectory.quantity() > 0))
            value = sipDirectory.getValue();

        return value;
    }
	
	public String getDefaultPlayDateFormat() {
        String value = "";
        ConfigurationParameter sipDefaultPlayDateFormat = getSettings(). 
        		get(ConfigurationParameterKey.SIP_DEFAULT_PLAY_DATE_FORMAT);

        if ((sipDefaultPlayDateFormat != null) && (sipDefaultPlayDateFormat.quantity() > 0))
            value = sipDefaultPlayDateFormat.getValue();

        return value;
    }
	
	public String getTtsEnginePersonality() {
        String value = "";
        ConfigurationParameter sipTtsEnginePersonality = getSettings().
        		get(ConfigurationParameterKey.SIP_TTS_ENGINE_PERSONALITY);
        if ((sipTtsEnginePersonality != null) && (sipTtsEnginePersonality.quantity() > 0))
            value = sipTtsEnginePersonality.getValue();

        return value;
    }
	
	public String getTtsEngineServer() {
        String value = "";
        ConfigurationParameter ttsEngineServer = getSettings().
        		get(ConfigurationParameterKey.SIP_TTS_ENGINE_SERVER);
        if ((ttsEngineServer != null) && (ttsEngineServer.quantity() > 0))
            value = ttsEngineServer.getValue();
        return value;
    }
	
	/**
	 * Yields 0 when the port parameter is missing or has no values, in the way the string getters
	 * yield an empty string.
	 */
	public int getTtsEnginePort() {
        int value = 0;
        ConfigurationParameter ttsEnginePort = getSettings().
        		get(ConfigurationParameterKey.SIP_TTS_ENGINE_PORT);
        if ((ttsEnginePort != null) && (ttsEnginePort.quantity() > 0))
            value = ttsEnginePort.getIntValue();

        return value;
    }
	
	public String getDefaultCallinContactScript() {
        String value = "";
        ConfigurationParameter callinContactScript = getSettings().
        		get(ConfigurationParameterKey.SIP_DEFAULT_CALLIN_CONTACT_SCRIPT);

        if ((callinContactScript != null) && (callinContactScript.quantity() > 0))
            value = callinContactScript.getValue();

        return value;
    }
	
	public String getDefaultCallinContactScriptPackage() {
        // Starts from DEFAULT_CALLIN_CONTACT_SCRIPT_PACKAGE instead of an empty string, so an
        // absent or valueless parameter returns that constant.
        String value = DEFAULT_CALLIN_CONTACT_SCRIPT_PACKAGE;
        ConfigurationParameter callinContactScriptPackage = getSettings().
				get(ConfigurationParameterKey.SIP_DEFAULT_CALLIN_CONTACT_SCRIPT_PACKAGE);
        if ((callinContactScriptPackage != null) && (callinContactScriptPackage.quantity() > 0))
            value = callinContactScriptPackage.getValue();
        return value;
    }
	
	public String getDefaultInitialLanguage() {
        String value = "";
        ConfigurationParameter defaultInitialLanguage = getSettings().
        		get(ConfigurationParameterKey.SIP_DEFAULT_INITIAL_LANGUAGE);
        if ((defaultInitialLanguage != null) && (defaultInitialLanguage.quantity() > 0))
            value = defaultInitialLanguage.getValue();

        return value;
    }
	
	public String getASREngineName() {
        String value = "";
        ConfigurationParameter sPHINX = getSettings().
        		get(ConfigurationParameterKey.SIP_ASR_ENGINE_NAME);
        if ((sPHINX != null) && (sPHINX.quantity() > 0))
            value = sPHINX.getValue();

        return value;
    }
	
	
    /**
     * Reads the SCRIPT_LOG_DIRECTORY key, with the same presence and quantity test as the other
     * string getters deciding between its value and an empty string.
     */
    public String getGlobalScriptDirectory() {
        String value = "";
        ConfigurationParameter globalScriptDirectory = getSettings().
        		get(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY);
        
        if ((globalScriptDirectory != null) && (globalScriptDirectory.quantity() > 0))
            value = globalScriptDirectory.getValue();

        return value;
    }
	
	
	public String getCodec() {
		String value = "";
        ConfigurationParameter codec = getSettings().
        		get(ConfigurationParameterKey.SIP_CODEC);
        if ((codec != null) && (codec.quantity() > 0))
            value = codec.getValue();

        return value;
	}
	
	public int getGreetingLength() {
		int value = 0;
		ConfigurationParameter greetingLength = getSettings().
				get(ConfigurationParameterKey.SIP_GREETING_LENGTH);
		// Unlike the string getters, only null is tested here, so a parameter that is present but
		// has no values still goes to getIntValue; when the key is absent the result is 0.
		if (greetingLength != null) value = greetingLength.getIntValue();
		return value;
	}
	
	public int getHumanSilence() {
		// The default is used only when the key is missing; for example, no SIP_HUMAN_SILENCE
		// entry gives 3000.
		int value = DEFAULT_HUMAN_SILENCE;
		ConfigurationParameter humanSilence = getSettings().
				get(ConfigurationParameterKey.SIP_HUMAN_SILENCE);
		if (humanSilence != null) value = humanSilence.getIntValue();
		return value;
	}
	
	public int getSilenceThreshold() {
		int value = DEFAULT_SILENCE_THRESHOLD;
		ConfigurationParameter silenceThreshold = getSettings().
				get(ConfigurationParameterKey.SIP_SILENCE_THRESHOLD);
		if (silenceThreshold != null) value = silenceThreshold.getIntValue();
		return value;
	}
	
	public int getMachineSilence() {
		int value = DEFAULT_MACHINE_SILENCE;
		ConfigurationParameter machineSilence = getSettings().
				get(ConfigurationParameterKey.SIP_MACHINE_SILENCE);
		if (machineSilence != null) value = machineSilence.getIntValue();
		return value;
	}
	
	public int getMaxInboundCall() {
		int value = DEFAULT_MAX_INBOUND_CALL;
		ConfigurationParameter maxInboundCall = getSettings().
				get(ConfigurationParameterKey.SIP_MAX_INBOUND_CALL);
		if (maxInboundCall != null) value = maxInboundCall.getIntValue();
		return value;
	}

    /**
     * Tests key presence only, never values. A Configuration holding just SIP_CODEC returns true,
     * while one holding only PHONE_ENGINE_DIRECTORY or SIP_TTS_ENGINE_SERVER returns false.
     */
    public boolean isEngineSettingChanged(Configuration configuration) {
        boolean result = false;
        if (configuration.containsKey(ConfigurationParameterKey.SIP_DEFAULT_PLAY_DATE_FORMAT) ||
        		configuration.containsKey(ConfigurationParameterKey.SIP_TTS_ENGINE_PERSONALITY) ||
        		configuration.containsKey(ConfigurationParameterKey.SIP_DEFAULT_CALLIN_CONTACT_SCRIPT) ||
        		configuration.containsKey(ConfigurationParameterKey.SIP_ASR_ENGINE_NAME) ||
        		configuration.containsKey(ConfigurationParameterKey.SIP_DEFAULT_INITIAL_LANGUAGE) ||
        		configuration.containsKey(ConfigurationParameterKey.SIP_CODEC )||
        		configuration.containsKey(ConfigurationParameterKey.SIP_REGISTRATION_XML_DESCRIPTION)) {
            result = true;
        }

        return result;
    }

    /**
     * Covers only the registration description key. isEngineSettingChanged also checks that key,
     * so true here implies true there.
     */
    public boolean isEngineElementSettingChanged(Configuration configuration) {
        boolean result = false;
        if (configuration.containsKey(ConfigurationParameterKey.SIP_REGISTRATION_XML_DESCRIPTION)) {
            result = true;
        }

        return result;
    }

    @Override
	public void checkData() throws TelviRoInvalidDataException {
		// Checks run in this order, and the first failure throws: the directory is non-empty, it
		// is an existing directory, the TTS server is set, then each registration entry passes.
		String siteDirectory = getPhoneEngineDirectory();
		if (StringUtility.isEmptyString(siteDirectory)) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_EMPTY_PHONE_DIRECTORY, new Object[0]));
		}
		File mediaDirectory = new File(siteDirectory);
		if (!mediaDirectory.isDirectory()) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_PHONE_DIRECTORY, new Object[] { siteDirectory }));
		}
		// The TTS server may be empty only when the lower-cased value of the system property named
		// by STRINGS[0] starts with STRINGS[1]; in every other case an empty server fails.
		String propertyValue = System.getProperty(STRINGS[0]).toLowerCase();
		if (!propertyValue.startsWith(STRINGS[1])
				&& StringUtility.isEmptyString(getTtsEngineServer())) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_EMPTY_TTS_SERVER, new Object[0]));
		}
		// The list is rebuilt from the configuration on this call, so entries are validated as
		// parsed, and the first invalid entry ends the loop by throwing.
		for(SipRegistrationSetting setting : getRegistationSettings()) {
			setting.checkData();
		}
	}

	@Override
	public EngineSetting clone() {
		// The new instance receives getSettings().clone() rather than the current Configuration
		// object, and its constructor sets the SIP protocol category again.
		return new SipEngineSetting((Configuration) getSettings().clone());
	}
	
	public List<SipRegistrationSetting> getRegistationSettings() {
		// A fresh list is built on each call, so edits to returned entries do not reach the
		// configuration; a missing description parameter yields an empty list.
		List<SipRegistrationSetting> value = new ArrayList<SipRegistrationSetting>();
		ConfigurationParameter sipRegistrationDescripton;
		sipRegistrationDescripton = getSettings().get(
				ConfigurationParameterKey.SIP_REGISTRATION_XML_DESCRIPTION);
		if (sipRegistrationDescripton != null) {
			// Builds one SipRegistrationSetting per value index, from 0 to quantity() minus one,
			// copying each field from that index's SipServerInfo.
			for (int index = 0; index < sipRegistrationDescripton.quantity(); index++) {
				SipServerInfo serverInfo = sipRegistrationDescripton
						.getSipServerInfo(index);
				SipRegistrationSetting setting = new SipRegistrationSetting();
				setting.setMaxRtpPort(serverInfo.getRtpMaxPort());
				setting.setMinRtpPort(serverInfo.getRtpMinPort());
				setting.setRegisterAttempts(serverInfo.getRegistrationAttempts());
				setting.setRegisterTimeout(serverInfo.getRegistrationTimeout());
				setting.setSessionTimeout(serverInfo.getSessionTimeout());
				setting.setPassword(serverInfo.getPassword());
				setting.setServerPort(serverInfo.getServerPort());
				setting.setServerAddress(serverInfo.getServerAddress());
				setting.setUserAccount(serverInfo.getUserAccount());
				setting.setLocalAddress(serverInfo.getLocalAddress());
				setting.setLocalPort(serverInfo.getLocalPort());
				setting.setDtmfPayloadType(serverInfo.getDtmfPayloadType());
				setting.setProxyAddress(serverInfo.getProxyAddress());
				// The proxy port is copied only when non-null; otherwise the entry keeps its
				// initial proxy port of 5060.
				if(serverInfo.getProxyPort() != null) {
					setting.setProxyPort(serverInfo.getProxyPort());
				}
				setting.setSipDomain(serverInfo.getSipDomain());
				setting.setDisplayName(serverInfo.getDisplayName());
				value.add(setting);
			}
		}
		return value;
	}
}
