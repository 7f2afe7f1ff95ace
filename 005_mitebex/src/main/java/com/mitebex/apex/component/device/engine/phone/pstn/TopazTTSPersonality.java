package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Represent a speech personality.
 */
public class TopazTTSPersonality extends TelviRoObject {

	/** The name of the speech personality or ASR recognizer. */
	private String name = null;

	/** The technology type of this personality or ASR recognizer. */
	private String techType = null;

	/** The index for the personality used internally. */
	private int techIndex = -1;

	/** The genders of the voice for this personality. */
	private String voice = null;

	/** The description of this speech personality. */
	private String description = null;

	/** Encoded exception messages. */
	private static final String[] MESSAGES = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	/**
	 * @ap.name name
	 */
	public String getName() {
		if (StringUtility.isEmptyString(this.name)) {
			throw new TelviRoUninitializedException(MESSAGES[3]);
		}
		return this.name;
	}


	/**
	 * Sets the name of this speech personality or ASR recognizer.
	 * 
	 * @param name
	 *            The name to be set
	 */
	public void setName(String name) {
		if (StringUtility.isEmptyString(name)) {
			throw new TelviRoInvalidArgumentException(MESSAGES[2]);
		}
		this.name = name;
	}

	/**
	 * @ap.name TechType
	 */
	public String getTechType() {
		if (StringUtility.isEmptyString(this.techType)) {
			throw new TelviRoUninitializedException(MESSAGES[5]);
		}
		return this.techType;
	}

	/**
	 * Sets the technology type of this personality or ASR recognizer.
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
	 * @ap.name TechIndex
	 */
	public int getTechIndex() {
		if (this.techIndex < 0) {
			throw new TelviRoUninitializedException(MESSAGES[0]);
		}
		return this.techIndex;
	}

	/**
	 * Sets the index for the personality used internally.
	 * 
	 * @param techIndex
	 *            The index to be set
	 */
	public void setTechIndex(int techIndex) {
		if (techIndex < 0) {
			throw new TelviRoInvalidArgumentException(MESSAGES[9]);
		}
		this.techIndex = techIndex;
	}

	/**
	 * @ap.name Voice
	 */
	public String getVoice() {
		if (StringUtility.isEmptyString(this.voice)) {
			throw new TelviRoUninitializedException(MESSAGES[8]);
		}
		return this.voice;
	}

	/**
	 * The genders of the voice for this personality.
	 * 
	 * @param voice
	 *            The genders of the voice to be set
	 */
	public void setVoice(String voice) {
		if (StringUtility.isEmptyString(voice)) {
			throw new TelviRoInvalidArgumentException(MESSAGES[7]);
		}
		this.voice = voice;
	}

	/**
	 * @ap.name Description
	 */
	public String getDescription() {
		if (StringUtility.isEmptyString(this.description)) {
			throw new TelviRoUninitializedException(MESSAGES[6]);
		}
		return this.description;
	}

	/**
	 * Sets the description of this speech personality.
	 * 
	 * @param description
	 *            The description to be set
	 */
	public void setDescription(String description) {
		if (StringUtility.isEmptyString(description)) {
			throw new TelviRoInvalidArgumentException(MESSAGES[1]);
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
					mask = 19;
					break;
				case 1:
					mask = 11;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 83;
					break;
				default:
					mask = 67;
					break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

}
