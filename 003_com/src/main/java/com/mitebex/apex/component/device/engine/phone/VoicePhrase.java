package com.mitebex.apex.component.device.engine.phone;

import com.quabelor.reb.helper.NullUtil;

/**
 * Holder of a Voice Device phrase. Allows use of a single Voice Device
 * Phrase in more than one language.
 */
public class VoicePhrase {

	/*
	 * The text value of the phrase to be spoken.
	 */
	private String value;
	
	/*
	 * Code for which language to interpret this prhase in. Available codes come from
	 * {@link VoiceLanguages#getCodeFromVoiceLanguage(String)}
	 * 
	 * Example: English phrase with "en" language code = "Hello"
	 */
	private String language;

	public VoicePhrase (	final String value, 
							final String language) {
		super();
		this.value = NullUtil.nullCleanString(value);
		this.language = NullUtil.nullCleanString(language);
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = NullUtil.nullCleanString(value);
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(final String language) {
		this.language = NullUtil.nullCleanString(language);
	}

	/**
	 * Standard equals override.
	 * @param obj
	 * @return true if obj is a VoicePhrase object and its value and language equal those of this
	 * object, ignoring case.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj == this) {
			result = true;
		} else if (obj != null && obj instanceof VoicePhrase) {
			VoicePhrase cmpVoicePhrase = (VoicePhrase)obj;
			String cmpValue = cmpVoicePhrase.getValue();
			// Two null values count as equal. Otherwise value and then language are compared
			// ignoring case, and language is checked only when the values match.
			if (cmpValue == null && this.value == null) {
				result = true;
			} else if (cmpValue != null) {
				result = cmpValue.equalsIgnoreCase(this.value);
			} else {
				// This branch has cmpValue null and this value non-null. equalsIgnoreCase(null)
				// returns false, so result stays false.
				if (this.value != null) {
					result = this.value.equalsIgnoreCase(cmpValue);
				}
			}
			
			if (result) {
				String cmpLangauge = cmpVoicePhrase.getLanguage();
				if (cmpLangauge == null && this.language == null) {
					// Two null languages leave result unchanged, so they count as equal.
					result &= true;
				} else if (cmpLangauge != null) {
					result &= cmpLangauge.equalsIgnoreCase(this.language);
				} else {
					if (this.language != null) {
						result &= this.language.equalsIgnoreCase(cmpLangauge);
					}
				}
			}
		}
		
		return result;
	}

	
	/**
	 * Standard hashcode override
	 * @return a hashcode based on the concatenated value and language
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// A null field joins the string as "null". Example: value "Hello" and language "en" hash
		// the string "Helloen", ignoring case to agree with equals.
		return caseInsensitiveHash(value+language);
	}

	private static int caseInsensitiveHash(final String text) {
		int hash = 0;
		for (int i = 0; i < text.length(); i++) {
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(text.charAt(i)));
		}
		return hash;
	}

}
