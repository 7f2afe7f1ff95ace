/*
 * Presents a Configuration as PSTN phone-engine settings. Typed getters each read one
 * ConfigurationParameterKey entry and return -1, null or "" when it is absent. Phone lines stored
 * under PHONE_LINE_XML_DESCRIPTION are rebuilt as new PhoneLineSetting objects on every request.
 * checkData validates the engine values first and then each line. The is...Changed methods test
 * which keys are present in another Configuration, and error texts are looked up in MESSAGES by
 * the index constants at the end of the class.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.PhoneLine;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

public class PhoneEngineSetting extends EngineSetting {

	private static final long serialVersionUID = 3617857490650673713L;

	/**
	 * The protocol category is fixed to MessageProtocol.PSTN before the settings are attached, so
	 * every instance built here, clones included, reports PSTN.
	 */
	public PhoneEngineSetting(Configuration settings) {
		super();
		setProtocolCategory(MessageProtocol.PSTN);
		setSettings(settings);
	}
	
	/**
	 * Builds the copy through the constructor with the object returned by Configuration.clone(),
	 * so the copy does not hold the original's Configuration reference and gets PSTN set again.
	 * The cast assumes that clone() returns a Configuration.
	 */
	@Override
	public EngineSetting clone() {
		Configuration clonedSettings = (Configuration) (getSettings()).clone();
		return new PhoneEngineSetting(clonedSettings);
	}
	
	/**
	 * Engine-level checks run before the per-line checks, and the first failure throws. Line data
	 * is therefore never examined while an engine value is invalid.
	 */
	@Override
	public void checkData() throws TelviRoInvalidDataException {
		checkEngineData();
		checkElementData();
	}
	
	/**
	 * Only tests whether the key is present in the given Configuration; its value is not compared
	 * with the current one. A Configuration that repeats the current line count still returns
	 * true.
	 */
	public boolean isNumPhoneLinesChanged(Configuration settings) {
		boolean result = false;
		if (settings.containsKey(
				ConfigurationParameterKey.PHONE_NUMBER_OF_LINES)) {
			result = true;
		}
		return result;
	}

	/**
	 * If the key is missing, the result is false rather than an error.
	 */
	public boolean getUseVirtualPhone() {
		boolean result = false;
		ConfigurationParameter configurationParameter =
			getSettings().get(
					ConfigurationParameterKey.PHONE_USE_VIRTUAL_PHONE);
		if (configurationParameter != null) {
			result = configurationParameter.getBooleanValue();
		}
		return result;
	}
	
	/**
	 * Returns -1 when the key is absent, and checkEngineData rejects that value through its "<= 0"
	 * test.
	 */
	public int getNumberOfLines() {
		int result = -1;
		ConfigurationParameter configurationParameter =
			getSettings().get(ConfigurationParameterKey.PHONE_NUMBER_OF_LINES);
		if (configurationParameter != null) {
			result = configurationParameter.getIntValue();
		}
		return result;
	}
	
	/**
	 * Returns -1 when absent. checkEngineData accepts 0 here but rejects this -1, because its test
	 * is "< 0".
	 */
	public int getMachineDetectThreshold() {
		int result = -1;
		ConfigurationParameter configurationParameter =
			getSettings().get(
					ConfigurationParameterKey.PHONE_MACHINE_DETECT_THRESHOLD);
		if (configurationParameter != null) {
			result = configurationParameter.getIntValue();
		}
		return result;
	}
	
	/**
	 * The string getters down to getAsrEngineName return null when the key is absent, while the
	 * later getters return "".
	 */
	public String getDefaultPlayDateFormat() {
		String result = null;
		ConfigurationParameter configurationParameter =
			getSettings().get(ConfigurationParameterKey.
						PHONE_DEFAULT_PLAY_DATE_FORMAT);
		if (configurationParameter != null) {
			result = configurationParameter.getValue();
		}
		return result;
	}
	
	/**
	 * No rule in checkEngineData reads this value, so a missing protocol passes validation.
	 */
	public String getGlobalCallProtocol() {
		String result = null;
		ConfigurationParameter configurationParameter =
			getSettings().get(
					ConfigurationParameterKey.PHONE_GLOBAL_CALL_PROTOCOL);
		if (configurationParameter != null) {
			result = configurationParameter.getValue();
		}
		return result;
	}
	
	public String getTtsEnginePersonality() {
		String result = null;
		ConfigurationParameter configurationParameter =
			getSettings().get(
					ConfigurationParameterKey.PHONE_TTS_ENGINE_PERSONALITY);
		if (configurationParameter != null) {
			result = configurationParameter.getValue();
		}
		return result;
	}
	
	public String getAsrEngineName() {
		String result = null;
		ConfigurationParameter configurationParameter =
			getSettings().get(ConfigurationParameterKey.PHONE_ASR_ENGINE_NAME);
		if (configurationParameter != null) {
			result = configurationParameter.getValue();
		}
		return result;
	}
	
	/**
	 * Defaults to "" rather than null, so callers can use the result without a null check.
	 */
	public String getDefaultCallinContactScript() {
		String result = "";
		ConfigurationParameter configurationParameter = 
			getSettings().get(ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT);
		if (configurationParameter != null) {
			result = configurationParameter.getValue();
		}
		return result;
	}

	public String getDefaultCallinScriptPackage() {
		String result = "";
		ConfigurationParameter configurationParameter = 
			getSettings().get(ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE);
		if (configurationParameter != null) {
			result = configurationParameter.getValue();
		}
		return result;
	}

	public String getDefaultInitialCountry() {
		String result = "";
		ConfigurationParameter configurationParameter = 
			getSettings().get(ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_COUNTRY);
		if (configurationParameter != null) {
			result = configurationParameter.getValue();
		}
		return result;
	}

	public String getDefaultInitialLanguage() {
		String result = "";
		ConfigurationParameter configurationParameter = 
			getSettings().get(ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_LANGUAGE);
		if (configurationParameter != null) {
			result = configurationParameter.getValue();
		}
		return result;
	}
	
	public String getDefaultPhoneLineClass() {
		// Falls back to a built-in line class when none is configured
		String result = MESSAGES[DEFAULT_PHONE_LINE_CLASS_FALLBACK_INDEX];
		ConfigurationParameter configurationParameter = 
			getSettings().get(ConfigurationParameterKey.PHONE_DEFAULT_PHONE_LINE_CLASS);
		if (configurationParameter != null) {
			result = configurationParameter.getValue();
		}
		return result;
	}

	/**
	 * Returns -1 when absent, and checkEngineData needs a value of at least 1.
	 */
	public int getInterceptModeFlag() {
		int result = -1;
		ConfigurationParameter configurationParameter =
			getSettings().get(ConfigurationParameterKey.PHONE_INTERCEPT_MODE_FLAG);
		if (configurationParameter != null) {
			result = configurationParameter.getIntValue();
		}
		return result;
	}
	
	public int getLow2RingMinimum() {
		int result = -1;
		ConfigurationParameter configurationParameter =
			getSettings().get(ConfigurationParameterKey.PHONE_LOW_2_RING_MINIMUM);
		if (configurationParameter != null) {
			result = configurationParameter.getIntValue();
		}
		return result;
	}
	
	public int getMaximumAnswer() {
		int result = -1;
		ConfigurationParameter configurationParameter =
			getSettings().get(ConfigurationParameterKey.PHONE_MAXIMUM_ANSWER);
		if (configurationParameter != null) {
			result = configurationParameter.getIntValue();
		}
		return result;
	}
	
	public int getAnswerDeglitcher() {
		int result = -1;
		ConfigurationParameter configurationParameter =
			getSettings().get(ConfigurationParameterKey.PHONE_ANSWER_DEGLITCHER);
		if (configurationParameter != null) {
			result = configurationParameter.getIntValue();
		}
		return result;
	}
	
	/**
	 * Returns "" when absent, which fails the last rule in checkEngineData.
	 */
	public String getPhoneEngineDirectory() {
		String result = "";
		ConfigurationParameter configurationParameter =
			getSettings().get(ConfigurationParameterKey.PHONE_ENGINE_DIRECTORY);
		if (configurationParameter != null) {
			result = configurationParameter.getValue();
		}
		return result;
	}
	
	/**
	 * Reads the entry stored under SCRIPT_LOG_DIRECTORY and returns "" if it is missing.
	 */
	public String getGlobalScriptDirectory() {
		String result = "";
		ConfigurationParameter configurationParameter =
			getSettings().get(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY);
		if (configurationParameter != null) {
			result = configurationParameter.getValue();
		}
		return result;
	}
	
	/**
	 * The argument is a position in the list built from PHONE_LINE_XML_DESCRIPTION, not the
	 * PhoneLine line number. Each call rebuilds that list twice. With 3 configured lines,
	 * positions 0 to 2 are valid, and 3 or -1 throws TelviRoInvalidArgumentException.
	 */
	public PhoneLineSetting getPhoneLineSetting(int phoneLineNumber) {
		PhoneLineSetting result = null;
		if ((phoneLineNumber >= 0) &&
			(phoneLineNumber < getPhoneLineSettingsArray().length)) {
			result = getPhoneLineSettingsArray()[phoneLineNumber];
		}
		else {
			throw new TelviRoInvalidArgumentException(MESSAGES[PHONE_LINE_NUMBER_OUT_OF_RANGE]);
		}
		return result;
	}

	/**
	 * Returns a new array of newly built objects on every call, so edits to the elements are not
	 * written back to the Configuration.
	 */
	public PhoneLineSetting[] getPhoneLineSettingsArray() {
		List<PhoneLineSetting> phoneLineSettingsList = getElementSettings(); 
		PhoneLineSetting[] phoneLineSettingsArray =
			new PhoneLineSetting[phoneLineSettingsList.size()];
		phoneLineSettingsArray =
			phoneLineSettingsList.toArray(phoneLineSettingsArray);
		return phoneLineSettingsArray;
	}

	/**
	 * Returns an empty list when the line description key is absent. Each PhoneLine at positions 0
	 * to quantity()-1 becomes a new PhoneLineSetting, in the same order.
	 */
	private List<PhoneLineSetting> getElementSettings() {
		List<PhoneLineSetting> phoneLineSettingsList =
			new ArrayList<PhoneLineSetting>();
		ConfigurationParameter phoneLineElements = getSettings().get(
			ConfigurationParameterKey.PHONE_LINE_XML_DESCRIPTION);
		if (phoneLineElements != null) {
			for (int k = 0; k < phoneLineElements.quantity(); k++) {
				PhoneLine phoneLine = phoneLineElements.getPhoneLine(k);
				PhoneLineSetting phoneLineSetting = new PhoneLineSetting();
				// Line number, callout flag and answer-on-ring are always copied. The text fields
				// below are copied only when non-null, so a null keeps whatever value
				// PhoneLineSetting starts with.
				phoneLineSetting.setLineNumber(phoneLine.getLineNumber());
				phoneLineSetting.setCalloutLine(phoneLine.getCalloutLine());
				phoneLineSetting.setAnswerOnRing(phoneLine.getAnswerOnRing());
				if (phoneLine.getCallinScriptPackage() != null) {
					phoneLineSetting.setCallinScriptPackage(
							phoneLine.getCallinScriptPackage());
				}
				if (phoneLine.getCallinContactScript() != null) {
					phoneLineSetting.setCallinContactScript(
							phoneLine.getCallinContactScript());
				}
				if (phoneLine.getInitialCountry() != null) {
					phoneLineSetting.setInitialCountry(
							phoneLine.getInitialCountry());
				}
				if (phoneLine.getInitialLanguage() != null) {
					phoneLineSetting.setInitialLanguage(
							phoneLine.getInitialLanguage());
				}
				if (phoneLine.getPhoneLineClass() != null) {
					phoneLineSetting.setPhoneLineClass(
							phoneLine.getPhoneLineClass());
				}
				// The organisation of the callin contact script is stored as the setting's
				// company.
				if (phoneLine.getCallinContactScriptOrg() != null) {
					phoneLineSetting.setCompany(phoneLine.getCallinContactScriptOrg());
				}
				// Duplicate line numbers are not detected here; every entry is added as it comes.
				phoneLineSettingsList.add(phoneLineSetting);
			}
		}
		return phoneLineSettingsList;
	}

	/**
	 * True as soon as any of the listed engine keys or the line description key is present in the
	 * given Configuration. Presence alone counts, not the value. For example, a Configuration
	 * holding only PHONE_LINE_XML_DESCRIPTION makes this method and isElementChanged return true,
	 * but isNumPhoneLinesChanged return false.
	 */
	public boolean isPhoneEngineSettingChanged(Configuration settings) {
		boolean result = false;
		if ((settings.containsKey(
			ConfigurationParameterKey.PHONE_USE_VIRTUAL_PHONE)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_NUMBER_OF_LINES)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_MACHINE_DETECT_THRESHOLD)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_DEFAULT_PLAY_DATE_FORMAT)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_GLOBAL_CALL_PROTOCOL)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_TTS_ENGINE_PERSONALITY)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_ASR_ENGINE_NAME)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_COUNTRY)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_LANGUAGE)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_DEFAULT_PHONE_LINE_CLASS)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_INTERCEPT_MODE_FLAG)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_LOW_2_RING_MINIMUM)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_MAXIMUM_ANSWER)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_ANSWER_DEGLITCHER)) ||
			(settings.containsKey(
				ConfigurationParameterKey.PHONE_LINE_XML_DESCRIPTION))) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Looks only at the line description key, so changes that affect only engine-level keys return
	 * false.
	 */
	public boolean isElementChanged(Configuration settings) {
		boolean result = false;
		if (settings.containsKey(
				ConfigurationParameterKey.PHONE_LINE_XML_DESCRIPTION)) {
			result = true;
		}
		return result;
	}

	/**
	 * Data checks
	 * 
	 * @throws TelviRoInvalidDataException
	 */
	private void checkEngineData() throws TelviRoInvalidDataException {
		// The rules run in a fixed order and the first one that fails decides the message. Integer
		// rules catch the -1 that getters return for a missing key. String rules pass the getter
		// result to StringUtility.isEmptyString, which receives null or "" depending on the
		// getter.
		if (getNumberOfLines() <= 0) {
			throw new TelviRoInvalidDataException(MESSAGES[NUMBER_OF_LINE_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		if (getMachineDetectThreshold() < 0) {
			throw new TelviRoInvalidDataException(MESSAGES[MACHINE_DETECT_THRESHOLD_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		if (StringUtility.isEmptyString(getDefaultPlayDateFormat())) {
			throw new TelviRoInvalidDataException(MESSAGES[DEFAULT_PLAY_DATE_FORMAT_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		if (StringUtility.isEmptyString(getTtsEnginePersonality())) {
			throw new TelviRoInvalidDataException(MESSAGES[TTS_ENGINE_PERSONALITY_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		if (StringUtility.isEmptyString(getAsrEngineName())) {
			throw new TelviRoInvalidDataException(MESSAGES[ASR_ENGINE_NAME_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		if (StringUtility.isEmptyString(getDefaultCallinScriptPackage())) {
			throw new TelviRoInvalidDataException(MESSAGES[DEFAULT_CALLIN_SCRIPT_PACKAGE_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		if (StringUtility.isEmptyString(getDefaultCallinContactScript())) {
			throw new TelviRoInvalidDataException(MESSAGES[DEFAULT_CALLIN_CONTACT_SCRIPT_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		if (StringUtility.isEmptyString(getDefaultInitialCountry())) {
			throw new TelviRoInvalidDataException(MESSAGES[DEFAULT_INITIAL_COUNTRY_PHONE_LINE_MESSAGE_INDEX]);
		}
		if (StringUtility.isEmptyString(getDefaultInitialLanguage())) {
			throw new TelviRoInvalidDataException(MESSAGES[DEFAULT_INITIAL_CALLIN_LANGUAGE_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		// Because getDefaultPhoneLineClass substitutes
		// MESSAGES[DEFAULT_PHONE_LINE_CLASS_FALLBACK_INDEX] when the key is missing, whether this
		// rule fires depends on that table entry.
		if (StringUtility.isEmptyString(getDefaultPhoneLineClass())) {
			throw new TelviRoInvalidDataException(MESSAGES[DEFAULT_PHONE_LINE_CLASS_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		if (getInterceptModeFlag() <= 0) {
			throw new TelviRoInvalidDataException(MESSAGES[GLOBAL_INTERCEPT_MODE_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		if (getLow2RingMinimum() <= 0) {
			throw new TelviRoInvalidDataException(MESSAGES[LOW_2_RING_MINIMUM_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		if (getMaximumAnswer() <= 0) {
			throw new TelviRoInvalidDataException(MESSAGES[MAXIMUM_ANSWER_PHONE_ENGINE_MESSAGE_INDEX]);
		}
		if (StringUtility.isEmptyString(getPhoneEngineDirectory())) {
			throw new TelviRoInvalidDataException(MESSAGES[PHONE_ENGINE_DIRECTORY_MESSAGE_INDEX]);
		}
	}
	
	/**
	 * Data checks for elements
	 * 
	 * @throws TelviRoInvalidDataException 
	 */
	private void checkElementData() throws TelviRoInvalidDataException {
		// Validates a freshly built list, so it checks the current Configuration rather than any
		// array a caller obtained earlier. PhoneLineSetting.checkData decides what each line must
		// satisfy.
		for (PhoneLineSetting element : getElementSettings()) {
			element.checkData();
		}
	}
	
	/**
	 * Decodes an XOR-obfuscated message string.
	 */
	private static String decode(String encoded) {
		// XORs each character with one of five fixed values chosen by its position modulo 5. For
		// example, position 7 gives 7 % 5 = 2 and uses 55. Applying the same routine twice returns
		// the input. The result is interned, so equal texts share one String instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 71;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 45;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// An empty input returns an empty interned string because the loop never runs.
		return new String(chars).intern();
	}
	
	/**
	 * Built once when the class loads, by passing each entry through decode. The array order must
	 * match the index constants below, and those constants, not the position of a call, decide
	 * which text a check reports.
	 */
	private static final String[] MESSAGES = {
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("") ,
		decode("")
	};

	/**
	 * These indices select from MESSAGES and cover 0 to 15, matching its 16 entries. A new message
	 * needs both a new array entry and a new constant kept in step.
	 */
	private static final int PHONE_LINE_NUMBER_OUT_OF_RANGE = 0;
	private static final int DEFAULT_INITIAL_COUNTRY_PHONE_LINE_MESSAGE_INDEX = 1;
	private static final int DEFAULT_PHONE_LINE_CLASS_PHONE_ENGINE_MESSAGE_INDEX = 2;
	private static final int GLOBAL_INTERCEPT_MODE_PHONE_ENGINE_MESSAGE_INDEX = 3;
	private static final int NUMBER_OF_LINE_PHONE_ENGINE_MESSAGE_INDEX = 4;
	private static final int DEFAULT_INITIAL_CALLIN_LANGUAGE_PHONE_ENGINE_MESSAGE_INDEX = 5;
	private static final int DEFAULT_CALLIN_CONTACT_SCRIPT_PHONE_ENGINE_MESSAGE_INDEX = 6;
	private static final int DEFAULT_CALLIN_SCRIPT_PACKAGE_PHONE_ENGINE_MESSAGE_INDEX = 7;
	private static final int MACHINE_DETECT_THRESHOLD_PHONE_ENGINE_MESSAGE_INDEX = 8;
	private static final int DEFAULT_PLAY_DATE_FORMAT_PHONE_ENGINE_MESSAGE_INDEX = 9;
	private static final int LOW_2_RING_MINIMUM_PHONE_ENGINE_MESSAGE_INDEX = 10;
	private static final int ASR_ENGINE_NAME_PHONE_ENGINE_MESSAGE_INDEX = 11;
	private static final int PHONE_ENGINE_DIRECTORY_MESSAGE_INDEX = 12;
	private static final int TTS_ENGINE_PERSONALITY_PHONE_ENGINE_MESSAGE_INDEX = 13;
	private static final int MAXIMUM_ANSWER_PHONE_ENGINE_MESSAGE_INDEX = 14;
	/**
	 * This index is not an error message: getDefaultPhoneLineClass uses it as the default value
	 * when no line class is configured.
	 */
	private static final int DEFAULT_PHONE_LINE_CLASS_FALLBACK_INDEX = 15;

}
