/*
 * Holds the name, technology type and description of one ASR recognizer, each a string that must
 * be set to a non-empty value before it can be read. Setters reject empty input with
 * TelviRoInvalidArgumentException and getters throw TelviRoUninitializedException while the field
 * is still unset. Each of these exceptions carries its own message from the decoded table, which
 * the static block builds once at class load.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.foundation.utility.StringUtility;

/**
 * <p> <code>TopazASRRecognizer</code> act as a value object for ASR recognizer information. 
 * </p>
 */
public class TopazASRRecognizer extends TelviRoObject {
    /**
     * Six messages filled by the static initializer, one per check in the getters and setters;
     * indices 0 to 5 are each used exactly once.
     */
    private static final String[] decoded;

    /**
     * Starts null, so getName throws until a setName call with a value isEmptyString accepts has
     * succeeded.
     */
    private String name = null;

    private String techType = null;

    private String description = null;

    public String getName() {
        if (StringUtility.isEmptyString(this.name)) {
            throw new TelviRoUninitializedException(decoded[5]);
        }
        return name;
    }

    public void setName(String name) {
        // A rejected value throws before the assignment, so the previously stored name is kept.
        if (StringUtility.isEmptyString(name)) {
            throw new TelviRoInvalidArgumentException(decoded[1]);
        }
        this.name = name;
    }

    public String getTechType() {
        if (StringUtility.isEmptyString(this.techType)) {
            throw new TelviRoUninitializedException(decoded[4]);
        }
        return techType;
    }

    public void setTechType(String techType) {
        if (StringUtility.isEmptyString(techType)) {
            throw new TelviRoInvalidArgumentException(decoded[2]);
        }
        this.techType = techType;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        if (StringUtility.isEmptyString(this.description)) {
            throw new TelviRoUninitializedException(decoded[3]);
        }
        return description;
    }

    public void setDescription(String description) {
        if (StringUtility.isEmptyString(description)) {
            throw new TelviRoInvalidArgumentException(decoded[0]);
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
		// Each character is XORed with one of five keys chosen by its position modulo 5; for
		// example index 7 gives 7 % 5 = 2 and key 18. The result is interned so equal messages
		// share one instance.
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 4;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 2;
					break;
				default:
					key = 23;
					break;
			}
			arrayOfChar[index] = (char) (arrayOfChar[index] ^ key);
			index++;
		} while (index < length);
		return new String(arrayOfChar).intern();
	}

	static {
		// Runs once at class load, so the table is complete before any accessor can throw, since
		// every check reads its message from it.
		String[] arrayOfString = new String[6];
		arrayOfString[0] = decode("");
		arrayOfString[1] = decode("");
		arrayOfString[2] = decode("");
		arrayOfString[3] = decode("");
		arrayOfString[4] = decode("");
		arrayOfString[5] = decode("");
	    decoded = arrayOfString;
	}
}
