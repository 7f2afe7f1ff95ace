/*
 * Gives typed access to SIP engine options stored in the Configuration map kept by the
 * EngineSetting base class. Each getter looks up one ConfigurationParameterKey and returns a
 * built-in default when the parameter is absent; the string getters and the port getter also do so
 * when the parameter holds zero values. checkData validates the engine directory, then the TTS
 * server requirement, then every registration. The registrations are rebuilt from the registration
 * parameter's server-info entries on each call to getRegistationSettings. The two change-detection
 * methods let a caller tell whether an incoming Configuration touches engine-wide keys or only
 * registration keys.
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
import java.util.Iterator;
import java.util.List;

public class SipEngineSetting extends EngineSetting {

	private static final long serialVersionUID = 8782976385486554906L;
	private static final int DEFAULT_MACHINE_SILENCE = 1000;
	private static final int DEFAULT_HUMAN_SILENCE = 3000;
	private static final int DEFAULT_SILENCE_THRESHOLD = 256;
	private static final int DEFAULT_MAX_INBOUND_CALL = 1;
	/**
	 * This value is returned by getDefaultCallinContactScriptPackage when the configuration does
	 * not supply its own, and it is assigned in the static block.
	 */
	private static final String DEFAULT_CALLIN_CONTACT_SCRIPT_PACKAGE;
	/**
	 * Only checkData uses these two entries: index 1 names a system property and index 0 is the
	 * prefix its lower-cased value is compared against.
	 */
	private static final String[] strings;

	// Decodes the default script package first, then the remaining strings in order.
	static {
		DEFAULT_CALLIN_CONTACT_SCRIPT_PACKAGE = decode("");
		strings = new String[] { decode(""), decode("") };
	}

	/**
	 * This uses the same per-character XOR cycle as other decoders but with its own five keys
	 * (106, 64, 110, 57, 22), so it cannot be swapped for them.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 64;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 57;
				break;
			default:
				key = 22;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Every getter reads through getSettings(), so the Configuration passed here is the only
	 * source of values. It is not checked for null here.
	 */
	public SipEngineSetting(Configuration configuration) {
		setProtocolCategory(MessageProtocol.SIP);
		setSettings(configuration);
	}

	/**
	 * Gets directory where Sip engine resides.
	 */
	public String getPhoneEngineDirectory() {

		/**
		 * Default value
		 */
		String retVal = "";

		// A value is read only when the parameter exists and holds at least one value; otherwise
		// "" is returned, which checkData treats as missing.
		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.PHONE_ENGINE_DIRECTORY);

		if ((configurationParameter != null)
				&& (configurationParameter.quantity() > 0)) {
			retVal = configurationParameter.getValue();
		}
		return retVal;
	}

	/**
	 * Gets Sip format for play date.
	 */
	public String getDefaultPlayDateFormat() {

		/**
		 * Default value
		 */
		String retVal = "";

		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_DEFAULT_PLAY_DATE_FORMAT);

		if ((configurationParameter != null)
				&& (configurationParameter.quantity() > 0)) {
			retVal = configurationParameter.getValue();
		}
		return retVal;
	}

	/**
	 * Gets Sip text to speech engine personality.
	 */
	public String getTtsEnginePersonality() {

		/**
		 * Default value
		 */
		String retVal = "";

		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_TTS_ENGINE_PERSONALITY);

		if ((configurationParameter != null)
				&& (configurationParameter.quantity() > 0)) {
			retVal = configurationParameter.getValue();
		}
		return retVal;
	}

	/**
	 * Gets Sip text to speech engine server.
	 */
	public String getTtsEngineServer() {

		/**
		 * Default value
		 */
		String retVal = "";

		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_TTS_ENGINE_SERVER);

		if ((configurationParameter != null)
				&& (configurationParameter.quantity() > 0)) {
			retVal = configurationParameter.getValue();
		}
		return retVal;
	}

	/**
	 * Gets Sip text to speech engine port.
	 */
	public int getTtsEnginePort() {
		/**
		 * Default value
		 */
		int retVal = 0;

		// A missing or valueless parameter gives 0 instead of throwing, so callers must treat 0 as
		// "no port configured".
		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_TTS_ENGINE_PORT);

		if ((configurationParameter != null)
				&& (configurationParameter.quantity() > 0)) {
			retVal = configurationParameter.getIntValue();
		}
		return retVal;
	}

	/**
	 * Gets Sip default callin phone script.
	 */
	public String getDefaultCallinContactScript() {
		/**
		 * Default value
		 */
		String retVal = "";

		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_DEFAULT_CALLIN_CONTACT_SCRIPT);

		if ((configurationParameter != null)
				&& (configurationParameter.quantity() > 0)) {
			retVal = configurationParameter.getValue();
		}
		return retVal;
	}

	/**
	 * Gets Sip default callin phone script package.
	 */
	public String getDefaultCallinContactScriptPackage() {

		/**
		 * Default value
		 */
		String retVal = DEFAULT_CALLIN_CONTACT_SCRIPT_PACKAGE;

		// This is the only string getter whose fallback is not "": a missing key yields the static
		// default package.
		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_DEFAULT_CALLIN_CONTACT_SCRIPT_PACKAGE);

		if ((configurationParameter != null)
				&& (configurationParameter.quantity() > 0)) {
			retVal = configurationParameter.getValue();
		}
		return retVal;
	}

	/**
	 * Gets Sip default callin phone language.
	 */
	public String getDefaultInitialLanguage() {

		/**
		 * Default value
		 */
		String retVal = "";

		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_DEFAULT_INITIAL_LANGUAGE);

		if ((configurationParameter != null)
				&& (configurationParameter.quantity() > 0)) {
			retVal = configurationParameter.getValue();
		}
		return retVal;
	}

	/**
	 * Gets Sip asr engine Name.
	 */
	public String getASREngineName() {

		/**
		 * Default value
		 */
		String retVal = "";

		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_ASR_ENGINE_NAME);

		if ((configurationParameter != null)
				&& (configurationParameter.quantity() > 0)) {
			retVal = configurationParameter.getValue();
		}
		return retVal;
	}

	/**
	 * Gets Sip script log directory.
	 */
	public String getGlobalScriptDirectory() {

		/**
		 * Default value
		 */
		String retVal = "";

		// The value is read from the SCRIPT_LOG_DIRECTORY key, which is the same key the Javadoc
		// above calls the script log directory.
		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY);

		if ((configurationParameter != null)
				&& (configurationParameter.quantity() > 0)) {
			retVal = configurationParameter.getValue();
		}
		return retVal;
	}

	/**
	 * Gets Sip codec.
	 */
	public String getCodec() {

		/**
		 * Default value
		 */
		String retVal = "";

		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_CODEC);

		if ((configurationParameter != null)
				&& (configurationParameter.quantity() > 0)) {
			retVal = configurationParameter.getValue();
		}
		return retVal;
	}

	/**
	 * Gets the greeting length.
	 */
	public int getGreetingLength() {
		/**
		 * Default value
		 */
		int retVal = 0;

		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_GREETING_LENGTH);

		// Unlike the string getters, this tests only for null and not quantity(), so a parameter
		// that is present but empty goes straight to getIntValue.
		if (configurationParameter != null) {
			retVal = configurationParameter.getIntValue();
		}
		return retVal;
	}

	/**
	 * Gets the human silence timeout.
	 */
	public int getHumanSilence() {
		/**
		 * Default value
		 */
		int retVal = DEFAULT_HUMAN_SILENCE;

		// The default of 3000 applies only when the key is absent; any parameter that is present
		// overrides it, including 0. The silence-threshold (256), machine-silence (1000) and
		// max-inbound (1) getters below follow the same rule.
		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_HUMAN_SILENCE);

		if (configurationParameter != null) {
			retVal = configurationParameter.getIntValue();
		}
		return retVal;
	}

	/**
	 * Gets the silence level threshold
	 */
	public int getSilenceThreshold() {
		/**
		 * Default value
		 */
		int retVal = DEFAULT_SILENCE_THRESHOLD;

		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_SILENCE_THRESHOLD);

		if (configurationParameter != null) {
			retVal = configurationParameter.getIntValue();
		}
		return retVal;
	}

	/**
	 * Gets the machine silence timeout
	 */
	public int getMachineSilence() {
		/**
		 * Default value
		 */
		int retVal = DEFAULT_MACHINE_SILENCE;

		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_MACHINE_SILENCE);

		if (configurationParameter != null) {
			retVal = configurationParameter.getIntValue();
		}
		return retVal;
	}

	/**
	 * Gets the maximum number of inbound calls
	 */
	public int getMaxInboundCall() {
		/**
		 * Default value
		 */
		int retVal = DEFAULT_MAX_INBOUND_CALL;

		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_MAX_INBOUND_CALL);

		if (configurationParameter != null) {
			retVal = configurationParameter.getIntValue();
		}
		return retVal;
	}

	/**
	 * True if setting contains a global change.
	 * 
	 * @param configuration
	 *            the configuration
	 * @return if setting contains a global change
	 */
	public boolean isEngineSettingChanged(Configuration configuration) {
		boolean result = false;
		// Only the presence of a key is tested, not its value. Keys such as the engine directory,
		// TTS server and port, the silence values and the max inbound count are not listed, so
		// changing only those returns false.
		if (configuration.containsKey(ConfigurationParameterKey.SIP_DEFAULT_PLAY_DATE_FORMAT)
				|| configuration
						.containsKey(ConfigurationParameterKey.SIP_TTS_ENGINE_PERSONALITY)
				|| configuration
						.containsKey(ConfigurationParameterKey.SIP_DEFAULT_CALLIN_CONTACT_SCRIPT)
				|| configuration.containsKey(ConfigurationParameterKey.SIP_ASR_ENGINE_NAME)
				|| configuration
						.containsKey(ConfigurationParameterKey.SIP_DEFAULT_INITIAL_LANGUAGE)
				|| configuration.containsKey(ConfigurationParameterKey.SIP_CODEC)
				|| configuration
						.containsKey(ConfigurationParameterKey.SIP_REGISTRATION_XML_DESCRIPTION)) {
			result = true;
		}
		return result;
	}

	/**
	 * True if setting contains registration change
	 * 
	 * @param configuration
	 *            the configuration
	 * @return if setting contains a registration change
	 */
	public boolean isEngineElementSettingChanged(Configuration configuration) {
		boolean result = false;
		if (configuration
				.containsKey(ConfigurationParameterKey.SIP_REGISTRATION_XML_DESCRIPTION)) {
			result = true;
		}
		return result;
	}

	/**
	 * Checks the data of this setting. If it is invalid, an
	 * {@link TelviRoInvalidDataException} will be thrown.
	 */
	@Override
	public void checkData() throws TelviRoInvalidDataException {
		// The directory is read once and reused in both checks and in the error arguments.
		String phoneEngineDirectory = getPhoneEngineDirectory();

		if (StringUtility.isEmptyString(phoneEngineDirectory)) {
			throw new TelviRoInvalidDataException(logString(
					LogMessages.SIP_EMPTY_PHONE_DIRECTORY, new Object[0]));
		}

		// The empty test runs first, so File never receives an empty path. A path that exists but
		// names a plain file also fails here.
		if (!new File(phoneEngineDirectory).isDirectory()) {
			throw new TelviRoInvalidDataException(logString(
					LogMessages.SIP_INVALID_PHONE_DIRECTORY, new Object[] { phoneEngineDirectory }));
		}

		// The TTS server is only required when the system property does not match.
		if (!System.getProperty(strings[1]).toLowerCase().startsWith(strings[0])
				&& StringUtility.isEmptyString(getTtsEngineServer())) {
			// This is thrown only when the property test fails and the server is empty; a missing
			// SIP_TTS_ENGINE_SERVER key reaches the test as "" and so counts as empty.
			throw new TelviRoInvalidDataException(logString(
					LogMessages.SIP_EMPTY_TTS_SERVER, new Object[0]));
		}

		// Registrations are checked only after the engine-level checks pass, and the first invalid
		// one throws, so later ones are not checked. If there are no registrations, this step
		// passes.
		Iterator<SipRegistrationSetting> iterator = getRegistationSettings().iterator();
		while (iterator.hasNext()) {
			SipRegistrationSetting registrationSetting = iterator.next();

			registrationSetting.checkData();
		}
	}

	/**
	 * Creates a clone of this object.
	 */
	@Override
	public EngineSetting clone() {
		// The copy is built through the constructor, so it carries only the cloned configuration
		// and has its protocol category set to SIP again.
		return new SipEngineSetting((Configuration) getSettings().clone());
	}

	/**
	 * Gets the list of SIP registration setting.
	 */
	public List<SipRegistrationSetting> getRegistationSettings() {
		// A new list is built on every call, and nothing in it is stored back, so changing the
		// returned settings does not alter the configuration.
		List<SipRegistrationSetting> registrationSettings = new ArrayList<SipRegistrationSetting>();
		ConfigurationParameter configurationParameter = (ConfigurationParameter) getSettings().get(
				ConfigurationParameterKey.SIP_REGISTRATION_XML_DESCRIPTION);
		// If the registration key is missing, the result is an empty list, not null.
		if (configurationParameter != null) {

			// One SipRegistrationSetting is built per server-info index; for example, quantity()
			// of 2 yields two settings in index order 0, 1.
			for (int i = 0; i < configurationParameter.quantity(); i++) {

				SipServerInfo info = configurationParameter.getSipServerInfo(i);

				SipRegistrationSetting setting = new SipRegistrationSetting();

				setting.setMaxRtpPort(info.getRtpMaxPort());
				setting.setMinRtpPort(info.getRtpMinPort());
				setting.setRegisterAttempts(info.getRegistrationAttempts());
				setting.setRegisterTimeout(info.getRegistrationTimeout());
				setting.setSessionTimeout(info.getSessionTimeout());
				setting.setPassword(info.getPassword());
				setting.setServerPort(info.getServerPort());
				setting.setServerAddress(info.getServerAddress());
				setting.setUserAccount(info.getUserAccount());
				setting.setLocalAddress(info.getLocalAddress());
				setting.setLocalPort(info.getLocalPort());
				setting.setDtmfPayloadType(info.getDtmfPayloadType());
				setting.setProxyAddress(info.getProxyAddress());
				// The proxy port is copied only when it is non-null, so a missing proxy port
				// leaves the new setting's own value for that field untouched.
				if (info.getProxyPort() != null) {
					setting.setProxyPort(info.getProxyPort());
				}
				setting.setSipDomain(info.getSipDomain());
				setting.setDisplayName(info.getDisplayName());
				registrationSettings.add(setting);
			}
		}
		return registrationSettings;
	}
}
