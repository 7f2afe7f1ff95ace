/*
 * Wraps a Configuration of phone (PSTN) engine parameters and reads single keys from it as typed
 * values. Each read falls back to -1, false, null or an empty string when its key is absent.
 * Per-line settings are not stored on their own: each request rebuilds PhoneLineSetting objects
 * from the phone-line description parameter. checkData validates the engine-level values first and
 * then each line, and throws on the first failure with a message from a table built once in the
 * static initializer. The change-detection methods only test whether a given Configuration
 * contains particular keys.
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
import java.util.Iterator;
import java.util.List;

/**
 * Every getter reads from getSettings() when it is called, so its result reflects the
 * Configuration as it stands at that moment.
 */
public class PhoneEngineSetting extends EngineSetting
{
    private static final long serialVersionUID = 3617857490650673713L;
    /**
     * Message table used by position: index 0 for a bad line index, 1 as the fallback line class,
     * and the rest as validation messages in checkEngineData.
     */
    private static final String[] MESSAGES;
    
    static 
    {
        // Each entry is XOR-decoded with a repeating five-value key
        final String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        // Sized 16 to match the encoded array, and each decoded string is stored at the same index
        // as its source.
        final String[] m = new String[16];
        for (int n = 0; n < encoded.length; ++n) {
            final char[] c = encoded[n].toCharArray();
            for (int n4 = 0; n4 < c.length; ++n4) {
                int n8;
                // The key value depends only on the character's position. For example, position 7
                // gives 7 % 5 = 2 and uses 76, and position 10 wraps back to case 0.
                switch (n4 % 5) {
                    case 0: {
                        n8 = 119;
                        break;
                    }
                    case 1: {
                        n8 = 78;
                        break;
                    }
                    case 2: {
                        n8 = 76;
                        break;
                    }
                    case 3: {
                        n8 = 44;
                        break;
                    }
                    default: {
                        n8 = 111;
                        break;
                    }
                }
                // XOR with the same value is its own inverse, and both operands fit in 16 bits, so
                // the result is still a valid char.
                c[n4] = (char)(c[n4] ^ n8);
            }
            // Interning lets equal decoded strings share one String instance.
            m[n] = new String(c).intern();
        }
        // Assigned only after the loop, so the final field is set once, to a fully filled array.
        MESSAGES = m;
    }
    
    /**
     * The protocol category is set before the settings, and this constructor hands the
     * configuration to setSettings without copying it.
     */
    public PhoneEngineSetting(final Configuration configuration) {
        super();
        this.setProtocolCategory(MessageProtocol.PSTN);
        this.setSettings(configuration);
    }
    
    @Override
	public EngineSetting clone() {
        // Builds a new instance around a clone of the current Configuration rather than this one's
        // object, and the constructor marks the copy as PSTN again.
        return new PhoneEngineSetting((Configuration)this.getSettings().clone());
    }
    
    @Override
	public void checkData() throws TelviRoInvalidDataException {
        // Engine values are checked before any line, so an engine error hides any line errors, and
        // the first failing check throws.
        this.checkEngineData();
        this.checkElementData();
    }
    
    public boolean isNumPhoneLinesChanged(final Configuration configuration) {
        // Only the presence of the key in the given Configuration counts; its value is not
        // compared with the current one.
        return configuration.containsKey(ConfigurationParameterKey.PHONE_NUMBER_OF_LINES);
    }
    
    public boolean getUseVirtualPhone() {
        // An absent key reads as false.
        boolean booleanValue = false;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_USE_VIRTUAL_PHONE);
        if (configurationParameter != null) {
            booleanValue = configurationParameter.getBooleanValue();
        }
        return booleanValue;
    }
    
    public int getNumberOfLines() {
        // -1 marks an absent key, which checkEngineData rejects because it requires more than zero
        // lines.
        int intValue = -1;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_NUMBER_OF_LINES);
        if (configurationParameter != null) {
            intValue = configurationParameter.getIntValue();
        }
        return intValue;
    }
    
    public int getMachineDetectThreshold() {
        // -1 when absent; checkEngineData rejects that -1 but accepts 0 here.
        int intValue = -1;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_MACHINE_DETECT_THRESHOLD);
        if (configurationParameter != null) {
            intValue = configurationParameter.getIntValue();
        }
        return intValue;
    }
    
    /**
     * This getter and the next three return null, not an empty string, when the key is missing.
     */
    public String getDefaultPlayDateFormat() {
        String value = null;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_DEFAULT_PLAY_DATE_FORMAT);
        if (configurationParameter != null) {
            value = configurationParameter.getValue();
        }
        return value;
    }
    
    public String getGlobalCallProtocol() {
        String value = null;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_GLOBAL_CALL_PROTOCOL);
        if (configurationParameter != null) {
            value = configurationParameter.getValue();
        }
        return value;
    }
    
    public String getTtsEnginePersonality() {
        String value = null;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_TTS_ENGINE_PERSONALITY);
        if (configurationParameter != null) {
            value = configurationParameter.getValue();
        }
        return value;
    }
    
    public String getAsrEngineName() {
        String value = null;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_ASR_ENGINE_NAME);
        if (configurationParameter != null) {
            value = configurationParameter.getValue();
        }
        return value;
    }
    
    public String getDefaultCallinContactScript() {
        // This and the following string getters default to an empty string instead of null.
        String value = "";
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT);
        if (configurationParameter != null) {
            value = configurationParameter.getValue();
        }
        return value;
    }
    
    public String getDefaultCallinScriptPackage() {
        String value = "";
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE);
        if (configurationParameter != null) {
            value = configurationParameter.getValue();
        }
        return value;
    }
    
    public String getDefaultInitialCountry() {
        String value = "";
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_COUNTRY);
        if (configurationParameter != null) {
            value = configurationParameter.getValue();
        }
        return value;
    }
    
    public String getDefaultInitialLanguage() {
        String value = "";
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_LANGUAGE);
        if (configurationParameter != null) {
            value = configurationParameter.getValue();
        }
        return value;
    }
    
    public String getDefaultPhoneLineClass() {
        String value;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_DEFAULT_PHONE_LINE_CLASS);
        if (configurationParameter != null) {
            value = configurationParameter.getValue();
        }
        else {
            // The only getter that falls back to a message-table entry, so a missing key yields
            // MESSAGES[1] rather than null or empty.
            value = PhoneEngineSetting.MESSAGES[1];
        }
        return value;
    }
    
    public int getInterceptModeFlag() {
        // -1 when absent. checkEngineData requires values above zero for this getter and the next
        // two, but never validates the answer-deglitcher value.
        int intValue = -1;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_INTERCEPT_MODE_FLAG);
        if (configurationParameter != null) {
            intValue = configurationParameter.getIntValue();
        }
        return intValue;
    }
    
    public int getLow2RingMinimum() {
        int intValue = -1;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_LOW_2_RING_MINIMUM);
        if (configurationParameter != null) {
            intValue = configurationParameter.getIntValue();
        }
        return intValue;
    }
    
    public int getMaximumAnswer() {
        int intValue = -1;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_MAXIMUM_ANSWER);
        if (configurationParameter != null) {
            intValue = configurationParameter.getIntValue();
        }
        return intValue;
    }
    
    public int getAnswerDeglitcher() {
        int intValue = -1;
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_ANSWER_DEGLITCHER);
        if (configurationParameter != null) {
            intValue = configurationParameter.getIntValue();
        }
        return intValue;
    }
    
    public String getPhoneEngineDirectory() {
        String value = "";
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_ENGINE_DIRECTORY);
        if (configurationParameter != null) {
            value = configurationParameter.getValue();
        }
        return value;
    }
    
    public String getGlobalScriptDirectory() {
        String value = "";
        // Reads the SCRIPT_LOG_DIRECTORY key. isPhoneEngineSettingChanged tests neither this key
        // nor PHONE_ENGINE_DIRECTORY.
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.SCRIPT_LOG_DIRECTORY);
        if (configurationParameter != null) {
            value = configurationParameter.getValue();
        }
        return value;
    }
    
    public PhoneLineSetting getPhoneLineSetting(final int n) {
        // Each call rebuilds the array from the configuration, here twice. Valid indexes run from
        // 0 to length-1, so with 4 lines index 4 fails.
        if (n >= 0 && n < this.getPhoneLineSettingsArray().length) {
            return this.getPhoneLineSettingsArray()[n];
        }
        // Thrown with no throws clause, so this exception type is unchecked. When the line
        // description is absent the array is empty and every index fails.
        throw new TelviRoInvalidArgumentException(PhoneEngineSetting.MESSAGES[0]);
    }
    
    public PhoneLineSetting[] getPhoneLineSettingsArray() {
        final List<PhoneLineSetting> elementSettings = this.getElementSettings();
        // Sizing the target array exactly lets toArray fill that array and return it.
        return elementSettings.toArray(new PhoneLineSetting[elementSettings.size()]);
    }
    
    /**
     * Builds fresh PhoneLineSetting objects in the parameter's index order; without the
     * description parameter the list is empty.
     */
    private List<PhoneLineSetting> getElementSettings() {
        final List<PhoneLineSetting> list = new ArrayList<PhoneLineSetting>();
        final ConfigurationParameter configurationParameter = (ConfigurationParameter)this.getSettings().get(ConfigurationParameterKey.PHONE_LINE_XML_DESCRIPTION);
        if (configurationParameter != null) {
            for (int i = 0; i < configurationParameter.quantity(); ++i) {
                final PhoneLine phoneLine = configurationParameter.getPhoneLine(i);
                final PhoneLineSetting phoneLineSetting = new PhoneLineSetting();
                // Line number, callout flag and answer-on-ring are always copied. The other fields
                // are copied only when non-null, so a null leaves the new object's initial value.
                phoneLineSetting.setLineNumber(phoneLine.getLineNumber());
                phoneLineSetting.setCalloutLine(phoneLine.getCalloutLine());
                phoneLineSetting.setAnswerOnRing(phoneLine.getAnswerOnRing());
                if (phoneLine.getCallinScriptPackage() != null) {
                    phoneLineSetting.setCallinScriptPackage(phoneLine.getCallinScriptPackage());
                }
                if (phoneLine.getCallinContactScript() != null) {
                    phoneLineSetting.setCallinContactScript(phoneLine.getCallinContactScript());
                }
                if (phoneLine.getInitialCountry() != null) {
                    phoneLineSetting.setInitialCountry(phoneLine.getInitialCountry());
                }
                if (phoneLine.getInitialLanguage() != null) {
                    phoneLineSetting.setInitialLanguage(phoneLine.getInitialLanguage());
                }
                if (phoneLine.getPhoneLineClass() != null) {
                    phoneLineSetting.setPhoneLineClass(phoneLine.getPhoneLineClass());
                }
                if (phoneLine.getCallinContactScriptOrg() != null) {
                    // The call-in contact script's org value is stored as the line's company.
                    phoneLineSetting.setCompany(phoneLine.getCallinContactScriptOrg());
                }
                list.add(phoneLineSetting);
            }
        }
        return list;
    }
    
    public boolean isPhoneEngineSettingChanged(final Configuration configuration) {
        boolean b = false;
        // True when the given Configuration contains any of these 17 phone keys; presence alone
        // counts and values are not compared.
        if (configuration.containsKey(ConfigurationParameterKey.PHONE_USE_VIRTUAL_PHONE)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_NUMBER_OF_LINES)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_MACHINE_DETECT_THRESHOLD)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_DEFAULT_PLAY_DATE_FORMAT)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_GLOBAL_CALL_PROTOCOL)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_TTS_ENGINE_PERSONALITY)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_ASR_ENGINE_NAME)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_COUNTRY)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_DEFAULT_INITIAL_LANGUAGE)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_DEFAULT_PHONE_LINE_CLASS)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_INTERCEPT_MODE_FLAG)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_LOW_2_RING_MINIMUM)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_MAXIMUM_ANSWER)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_ANSWER_DEGLITCHER)
                || configuration.containsKey(ConfigurationParameterKey.PHONE_LINE_XML_DESCRIPTION)) {
            b = true;
        }
        return b;
    }
    
    public boolean isElementChanged(final Configuration configuration) {
        // Only the phone-line description key signals line changes.
        return configuration.containsKey(ConfigurationParameterKey.PHONE_LINE_XML_DESCRIPTION);
    }
    
    private void checkEngineData() throws TelviRoInvalidDataException {
        // The order of these checks decides which message is reported when several values are bad
        // at once.
        if (this.getNumberOfLines() <= 0) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[15]);
        }
        if (this.getMachineDetectThreshold() < 0) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[3]);
        }
        // The string checks rely on StringUtility.isEmptyString, so for the getters that return
        // null, its handling of null decides whether a missing key is reported here.
        if (StringUtility.isEmptyString(this.getDefaultPlayDateFormat())) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[7]);
        }
        if (StringUtility.isEmptyString(this.getTtsEnginePersonality())) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[14]);
        }
        if (StringUtility.isEmptyString(this.getAsrEngineName())) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[13]);
        }
        if (StringUtility.isEmptyString(this.getDefaultCallinScriptPackage())) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[4]);
        }
        if (StringUtility.isEmptyString(this.getDefaultCallinContactScript())) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[8]);
        }
        if (StringUtility.isEmptyString(this.getDefaultInitialCountry())) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[10]);
        }
        if (StringUtility.isEmptyString(this.getDefaultInitialLanguage())) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[9]);
        }
        // When the key is missing, the value checked here is the fallback from
        // getDefaultPhoneLineClass.
        if (StringUtility.isEmptyString(this.getDefaultPhoneLineClass())) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[2]);
        }
        if (this.getInterceptModeFlag() <= 0) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[5]);
        }
        if (this.getLow2RingMinimum() <= 0) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[6]);
        }
        if (this.getMaximumAnswer() <= 0) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[12]);
        }
        if (StringUtility.isEmptyString(this.getPhoneEngineDirectory())) {
            throw new TelviRoInvalidDataException(PhoneEngineSetting.MESSAGES[11]);
        }
    }
    
    private void checkElementData() throws TelviRoInvalidDataException {
        // Lines are rebuilt from the configuration and checked in index order, and the first line
        // whose checkData throws ends the loop.
        final Iterator<PhoneLineSetting> iterator = this.getElementSettings().iterator();
        while (iterator.hasNext()) {
            iterator.next().checkData();
        }
    }
}
