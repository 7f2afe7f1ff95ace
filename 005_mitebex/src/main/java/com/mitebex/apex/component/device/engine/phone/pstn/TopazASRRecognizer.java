package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.foundation.utility.StringUtility;

public class TopazASRRecognizer extends TelviRoObject {
	/** The name of the ASR recognizer. */
    private String name = null;

    /** The technology type of this ASR recognizer. */
    private String techType = null;

    /** The description of this ASR recognizer. */
    private String description = null;

    /** Encoded exception messages. */
    private static final String[] MESSAGES = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    
	/**
	 * @ap.name Name
	 */	
	public String getName() {
		if (StringUtility.isEmptyString(this.name)) {
			throw new TelviRoUninitializedException(MESSAGES[5]);
		}
		return (name);
	}

	/**
     * Sets the name of this ASR recognizer.
     * 
     * @param name
     *            value to be set
     */	
	public void setName(String name) {
		if (StringUtility.isEmptyString(name)) {
			throw new TelviRoInvalidArgumentException(MESSAGES[3]);
		}
		this.name = name;
	}

	/**
	 * @ap.name TechType
	 */	
	public String getTechType() {
		if (StringUtility.isEmptyString(this.techType)) {
			throw new TelviRoUninitializedException(MESSAGES[1]);
		}

		return this.techType;
	}

	/**
     * Sets the technology type of this ASR recognizer.
     * 
     * @param techType
     *            The technology type to be set
     */	
	public void setTechType(String techType) {
		if (StringUtility.isEmptyString(techType)) {
			throw new TelviRoInvalidArgumentException(MESSAGES[4]);
		}
		this.techType = techType;
	}

	/**
	 * @ap.name Description
	 */	
	public String getDescription() {
		if (StringUtility.isEmptyString(this.description)) {
			throw new TelviRoUninitializedException(MESSAGES[2]);
		}

		return this.description;
	}

	/**
	 * 
     * Sets the description of this ASR recognizer.
     * 
     * @param description
     *            description to be set
     */	
	public void setDescription(String description) {
		if (StringUtility.isEmptyString(description)) {
			throw new TelviRoInvalidArgumentException(MESSAGES[0]);
		}
		this.description = description;
	}

	/** Decodes an encoded string constant. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 27;
					break;
				case 1:
					mask = 107;
					break;
				case 2:
					mask = 87;
					break;
				case 3:
					mask = 79;
					break;
				default:
					mask = 16;
					break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

}
