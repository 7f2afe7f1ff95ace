/*
 * Supports phone calls by turning two-digit keypad codes into letters, finding the first stop tone
 * in a message, choosing a voice language and reading the node callback number. The language
 * lookup and the callback number both go through the device engine field, so setDeviceEngine must
 * be called before either is used. The language lookup also reads the STRINGS table, which is
 * unmasked once when the class loads through prepare and then unmask.
 */
package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class PhoneCallServiceHelper extends TelviRoObject {

    // Masked string constants, unmasked when the class is loaded.
    private static final String[] STRINGS = {
        unmask(prepare("")),
        unmask(prepare(""))
    };
    
    /**
     * Digit pairs work like a keypad grid: the first digit picks a key and the second picks its
     * first, second or third letter. Pairs outside the accepted ranges return the char 0.
     */
    public char getAlphaNumericChar(char digitChar1, char digitChar2) {
            
        int digit1 = new Integer(digitChar1).intValue() - new Integer('0').intValue();
        int digit2 = new Integer(digitChar2).intValue() - new Integer('0').intValue();
        
        // The second digit indicates which letters to pick from the first digit
        if (digit2 == 0 && digit1 <= 9 && digit1 >= 0) {
            return((char)('0'+digit1));
        }
        // A first digit of 0 takes only second digits 1 and 2, which give the two letters the grid
        // skips, Q and Z.
        if (digit1 <= 9 && digit2 >= 1 && digit2 <= 3 && digit1 != 1 && (digit1 >= 2 || digit2 <= 2)) {
            if (digit1 == 0 || digit1 == 1) {
                if (digit2 == 1) {
                    return('Q');
                }
                return('Z');
            }
            // Keys 2 to 9 each take three letters in turn. For example (2,1) gives 'A', (7,1)
            // gives 'P' and (7,2) gives 'Q', which the next step bumps to 'R'.
            char tmp =(char)('A' + ((digit1 - 2) * 3) + (digit2-1));
            // Letters after P move up by one so that the grid skips Q. Key 9 then gives W, X and
            // Y.
            if (tmp > 'P') {
                tmp = (char) (tmp+1);
            }
            return(tmp);
        }
        return 0;
    }
    
    /**
     * Returns the smallest index in message of any character in stopTones, or -1 if none occurs or
     * stopTones is empty. For example, message "12#3*" with stopTones "*#" gives 2.
     */
    public int findStopTone(String message, String stopTones) {
        int bestIndex = -1;
        
        for (int i = 0; i < stopTones.length(); ++i) {
            
            char ch = stopTones.charAt(i);
            int tmpIndex = message.indexOf(ch);
            if (tmpIndex >= 0) {
                if (bestIndex == -1) {
                    bestIndex = tmpIndex;
                }
                else if (tmpIndex < bestIndex) {
                    bestIndex = tmpIndex;
                }
            }
        }
        return bestIndex;
    }
    
    // Try to find the Language record they requested.
    // If voiceLanguage is a number, then we interpret it as a OrgLanguage record id.
    // If not, then we look at the available languages for one that matches the name.
    // We then check whether an installed voice supports the language.
    // If we can't find it, we fall back to the default language.
    public String findVoiceLanguage(String languageName, Language[] language, String textToSpeechName) {
        String foundLanguage = null;
        // A numeric string, including a negative one such as "-5", is looked up as an organization
        // language id. Anything else is matched by name, ignoring case.
        if (!isNumber(languageName)) {
            TreeSet<Language> languages = new TreeSet();
            
            Iterator iter = getDeviceEngine().getLocaleService().getAvailableLanguages(languages).iterator();
            
            while(iter.hasNext()) {
                Language lang = (Language)iter.next();
                if (lang.getName().equalsIgnoreCase(languageName)) {
                    foundLanguage = lang.getName();
                    language[0] = lang;
                    break;
                }
            }
        }
        else {
            OrgLanguage orgLanguage = getDeviceEngine().getOrganizationService().getOrgLanguage(Long.parseLong(languageName));
            if (orgLanguage != null) {
                foundLanguage = orgLanguage.getLanguage().getName();
                language[0] = orgLanguage.getLanguage();
            }
        }
        
        if (foundLanguage != null) {
            // If the specified language is not supported, then replace it
            // with the default language.
            List ttsSupported = PhoneDatastore.getInstalledVoiceLanguages(textToSpeechName);
            if (ttsSupported == null) {
                foundLanguage = null;
            }
            else if (!ttsSupported.contains(foundLanguage.toLowerCase())) {
                foundLanguage = null;
            }
        }
        
        if (foundLanguage == null) {
            // In the fallback, STRINGS[1] is the default name and STRINGS[0] the locale of a new
            // Language. The fallback replaces any record set in language[0] earlier.
            foundLanguage = STRINGS[1];
            language[0] = new Language();
            language[0].setName(STRINGS[1]);
            language[0].setLocale(STRINGS[0]);
            logWarn(LogMessages.PHONE_USING_DEFAULT_LANGUAGE, new Object[]{STRINGS[1]});
        }
        return foundLanguage;
    }
    
    /**
     * Parse failure is an expected result here, so exception logging is suppressed.
     */
    @SuppressExceptionLogging
    private boolean isNumber(String str) {
        try {
            long value = Long.parseLong(str);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
    
    public String getCallBackNumber() {
        String callbackNumber = getDeviceEngine().getEngineSettings().getNodeCallbackNumber();
        if (StringUtility.isEmptyString(callbackNumber)) {
            callbackNumber = "";
        }
        return callbackNumber;
    }
    
    /**
     * Transient, so it is not kept when the object is serialized and must be set again after the
     * object is rebuilt.
     */
    private transient AbstractPhoneDeviceEngine deviceEngine;
    public AbstractPhoneDeviceEngine getDeviceEngine() {
        return deviceEngine;
    }
    public void setDeviceEngine(AbstractPhoneDeviceEngine deviceEngine) {
        this.deviceEngine = deviceEngine;
    }

    /**
     * A one-character string is XORed once with its own key before unmask applies the repeating
     * five-value key.
     */
    private static char[] prepare(String masked) {
        char[] chars = masked.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5c;
        }
        return chars;
    }

    /**
     * XORs each char with a key that repeats every five positions, then interns the result.
     */
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
