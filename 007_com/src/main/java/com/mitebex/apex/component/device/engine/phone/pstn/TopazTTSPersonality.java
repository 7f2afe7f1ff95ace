/*
 * Holds one TTS personality: name, technology type, technology index, voice and description.
 * String fields must be non-empty and the index must be zero or more. Each setter rejects bad
 * input with TelviRoInvalidArgumentException before assigning, so the old value is kept. Each
 * getter throws TelviRoUninitializedException until its field has been set. The messages for these
 * ten checks come from the decoded table, which the static block fills once.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.foundation.utility.StringUtility;

/**
 * <p>
 * <code>TopazTTSPersonality</code> act as a value object for TTS personality information
 * </p>
 */
public class TopazTTSPersonality extends TelviRoObject {

	/**
	 * Ten entries, one per getter or setter check; indices 0 through 9 are each used exactly once.
	 */
	private static final String[] decoded;
	
    private String name = null;

    private String techType = null;

    /**
     * The value -1 marks the index as unset. Because setTechIndex refuses negatives, the field can
     * never go back to -1 once set. For example, setTechIndex(0) is accepted and getTechIndex then
     * returns 0, while setTechIndex(-3) throws and keeps the earlier value.
     */
    private int techIndex = -1;

    private String voice = null;

    private String description = null;

    public String getName() {
        if (StringUtility.isEmptyString(this.name)) {
            throw new TelviRoUninitializedException(decoded[6]);
        }
        return name;
    }

    public void setName(String name) {
        if (StringUtility.isEmptyString(name)) {
            throw new TelviRoInvalidArgumentException(decoded[2]);
        }
        this.name = name;
    }

    public String getTechType() {
        if (StringUtility.isEmptyString(this.techType)) {
            throw new TelviRoUninitializedException(decoded[1]);
        }
        return techType;
    }

    public void setTechType(String techType) {
        if (StringUtility.isEmptyString(techType)) {
            throw new TelviRoInvalidArgumentException(decoded[9]);
        }
        this.techType = techType;
    }

    public int getTechIndex() {
        // Tests for any value below zero rather than only -1, matching the setter's accepted range
        // of 0 and up.
        if (this.techIndex < 0) {
            throw new TelviRoUninitializedException(decoded[4]);
        }
        return techIndex;
    }

    public void setTechIndex(int techIndex) {
        if (techIndex < 0) {
            throw new TelviRoInvalidArgumentException(decoded[8]);
        }
        this.techIndex = techIndex;
    }

    public String getVoice() {
        if (StringUtility.isEmptyString(this.voice)) {
            throw new TelviRoUninitializedException(decoded[0]);
        }
        return voice;
    }

    public void setVoice(String voice) {
        if (StringUtility.isEmptyString(voice)) {
            throw new TelviRoInvalidArgumentException(decoded[5]);
        }
        this.voice = voice;
    }

    public String getDescription() {
        if (StringUtility.isEmptyString(this.description)) {
            throw new TelviRoUninitializedException(decoded[7]);
        }
        return description;
    }

    public void setDescription(String description) {
        if (StringUtility.isEmptyString(description)) {
            throw new TelviRoInvalidArgumentException(decoded[3]);
        }
        this.description = description;
    }
	
	/**
    * <p>De-obfuscates the string</p>
    * @param obfuscatedLine
    *           input string
    * @return de-obfuscated string 
    */
	private static String decode(String obfuscatedLine)
	{
		char[] arrayOfChar = obfuscatedLine.toCharArray();
		int length = arrayOfChar.length;
		int index = 0;
		// Uses the same position-cycled XOR as the recognizer class, but with its own five keys.
		// Position 3 uses key 95, and position 9 (9 % 5 = 4) falls to the default key 120.
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 109;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 95;
					break;
				default:
					key = 120;
					break;
			}
			arrayOfChar[index] = (char) (arrayOfChar[index] ^ key);
			index++;
		} while (index < length);
		return new String(arrayOfChar).intern();
	}

	static {
		// Built at class load so that every accessor's message is in place before any check can
		// fail.
		String[] arrayOfString = new String[10];
		arrayOfString[0] = decode("");
		arrayOfString[1] = decode("");
		arrayOfString[2] = decode("");
		arrayOfString[3] = decode("");
		arrayOfString[4] = decode("");
		arrayOfString[5] = decode("");
		arrayOfString[6] = decode("");
		arrayOfString[7] = decode("");
		arrayOfString[8] = decode("");
		arrayOfString[9] = decode("");
		decoded = arrayOfString;
	}

}
