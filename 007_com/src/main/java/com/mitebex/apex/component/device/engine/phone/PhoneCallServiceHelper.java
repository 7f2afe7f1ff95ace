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

public class PhoneCallServiceHelper extends TelviRoObject
{
    /** transient reference to the device engine service */
    private transient AbstractPhoneDeviceEngine deviceEngine;
    
    /** Masked string table, unmasked when the class is loaded */
    private static final String[] STRINGS = { unmask(prepare("")), unmask(prepare("")) };
    
    /**
     * Transforms a two digit phone number to an alpha numeric character.
     * 
     * @param c1 Left Character
     * 
     * @param c2 Right Character
     * 
     * @return The resulting alpha numeric character.
     */
    public char getAlphaNumericChar(char c1, char c2)
    {
        int number1;
        int number2;
        int character = 0;
        
        number1 = new Integer(c1).intValue() - new Integer('0').intValue();
        number2 = new Integer(c2).intValue() - new Integer('0').intValue();
        
        /* The character represents a digit, not a letter */
        if ((number2 == 0) && (number1 >= 0) && (number1 <= 9))
        {
            character = (char) ('0' + number1);
        }
        /* Alpha character decode, so decode into a character */
        else if ((number1 <= 9) && (number2 >= 1) && (number2 <= 3) &&
                 !((number1 == 1) || ((number1 < 2) && (number2 > 2))))
        {
            /* Figure out if the numbers represent Z or Q */
            if ((number1 == 0) || (number1 == 1))
            {
                if (number2 == 1)
                {
                    character = 'Q';
                }
                else
                {
                    character = 'Z';
                }
            }
            /* Letters begin at 65 on the ascii table */
            else
            {
                character = (char) ('A' + (3 * (number1 - 2)) + (number2 - 1));
                
                /* Account for the lack of a Q on the keypad */
                if (character > 'P')
                {
                    character++;
                }
            }
        }
        
        return (char)character;
    }
    
    /**
     * Searches the String left amongst chars from the String
     * right and returns the index of the first match found.
     * 
     * @param left The string to search for a match.
     * 
     * @param right The string containing the chars to search left for
     * 
     * @return The index of the first instance of a character from
     * the String right in the String left.
     */
    public int findStopTone(String left, String right)
    {                
        int index;
        int firstIndex = -1;
        
        for(index = 0; index < right.length(); index++)
        {
            int currentIndex = left.indexOf(right.charAt(index));
            
            if (currentIndex >= 0)
            {
                if (firstIndex == -1)
                {
                    firstIndex = currentIndex;
                }
                else if (currentIndex < firstIndex)
                {
                    firstIndex = currentIndex;
                }
            }
        }
        
        return firstIndex;
    }
    
    /**
     * Validates that a string is a number.
     * 
     * @param str
     *            the string to check.
     * @return true if the string is a number.
     */
    @SuppressExceptionLogging
    private boolean isNumber(String str)
    {
        boolean isNumber = false;
        
        try
        {
            Long.parseLong(str);
            
            /* The parse was successful, so a number was passed in. */
            isNumber = true;
        }
        catch (NumberFormatException nfe)
        {
            /* Don't log these exceptions */
        }
        
        return isNumber;
    }
    
    /**
     * @param language
     *            the language passed in
     * @param languagePtr
     *            the language pointer containing the locale and name of the
     *            language to use if the specified language is not found.
     * @param deviceEngineName
     *            device engine name.
     * @return the name of the language to use
     */
    public String findVoiceLanguage(String language, Language[] languagePtr, String deviceEngineName)
    {
        List<String> installedLanguages = null;
        String realLanguage = null;
        
        /* If the language is not a numeric id, look it up by name */
        if (isNumber(language) == false)
        {
            /* Search for a valid language name for the specified language */
            boolean valid = true;
            TreeSet<Language> languages = new TreeSet<Language>();
            Iterator<Language> languagesIterator = getDeviceEngine().getLocaleService().getAvailableLanguages(languages).iterator();
            
            while (valid && languagesIterator.hasNext())
            {
                Language tmpLanguage = languagesIterator.next();
                
                if (tmpLanguage.getName().equalsIgnoreCase(language))
                {
                    valid = false;
                    realLanguage = tmpLanguage.getName();
                    languagePtr[0] = tmpLanguage;
                }
            }
        }
        else
        {
            /* Convert the language string to a number */
            long langID = Long.parseLong(language);
            OrgLanguage orgLanguage = getDeviceEngine().getOrganizationService().getOrgLanguage(langID);
            
            if (orgLanguage != null)
            {
                realLanguage = orgLanguage.getLanguage().getName();
                languagePtr[0] = orgLanguage.getLanguage();
            }
        }
        
        /* Found the language, so validate that it has had text to speech data installed */
        if (realLanguage != null)
        {
            installedLanguages = PhoneDatastore.getInstalledVoiceLanguages(deviceEngineName);
            
            if (installedLanguages == null)
            {
                realLanguage = null;
            }
            else if (installedLanguages.contains(realLanguage.toLowerCase()) == false)
            {
                realLanguage = null;
            }
        }
        
        /* If a valid language was not found, use the default language */
        if (realLanguage == null)
        {
            realLanguage = STRINGS[1];
            languagePtr[0] = new Language();
            languagePtr[0].setName(STRINGS[1]);
            languagePtr[0].setLocale(STRINGS[0]);
            
            /* Log a warning that the default language is being used */
            this.logWarn(LogMessages.PHONE_USING_DEFAULT_LANGUAGE, new Object[] { STRINGS[1] });
        }
        
        return realLanguage;
    }
    
    /**
     * Gets the phone number to call back
     * 
     * @return Returns the phone number to call back, an empty string if no callback.
     */
    public String getCallBackNumber()
    {
        String callbackNumber = getDeviceEngine().getEngineSettings().getNodeCallbackNumber();
        
        if (StringUtility.isEmptyString(callbackNumber))
        {
            callbackNumber = "";
        }
        
        return callbackNumber;
    }
    
    /**
     * @return the deviceEngine
     */
    public AbstractPhoneDeviceEngine getDeviceEngine()
    {
        return deviceEngine;
    }
    
    /**
     * @param deviceEngine
     *            the deviceEngine to set
     */
    public void setDeviceEngine(AbstractPhoneDeviceEngine deviceEngine)
    {
        this.deviceEngine = deviceEngine;
    }
    
    /* First unmasking step: single character strings get an extra mask on their only char */
    private static char[] prepare(String str)
    {
        char[] chars = str.toCharArray();
        
        if (chars.length == 1)
        {
            chars[0] ^= 6;
        }
        
        return chars;
    }
    
    /* Second unmasking step: XOR every char with a five value rolling key */
    private static String unmask(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            
            switch (i % 5)
            {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 6;
                    break;
            }
            
            chars[i] = (char) (chars[i] ^ key);
        }
        
        return new String(chars).intern();
    }
    
}
