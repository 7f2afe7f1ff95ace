/*
 * Holds a spoken phrase and its language, passing both through NullUtil.nullCleanString on
 * construction and in each setter. Two phrases are equal when their values match ignoring case and
 * their languages match ignoring case after simplifiedString turns spaces and URL-encoded spaces
 * into underscores. hashCode applies the same normalization, so equal phrases hash alike.
 */
package com.mitebex.apex.component.device.engine.phone;

import com.quabelor.reb.helper.NullUtil;

import java.util.Locale;

public class  VoicePhrase {

	private String value;
	private String language;
	private static String HTMLSpaceEncode = "%20";
	private static String HTMLSpaceDoubleEncode = "%2520";
	
	public VoicePhrase(String val, String lang) {
		value = NullUtil.nullCleanString(val);
		language = NullUtil.nullCleanString(lang);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = NullUtil.nullCleanString(value);
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = NullUtil.nullCleanString(language);
	}
	
	
	@Override
	public boolean equals(Object obj) {

		boolean result = false;
		
		//If same instance
		if(obj == this) {
			result = true;
		}else if(obj != null && obj instanceof VoicePhrase){
			VoicePhrase cmpVoicePhrase = (VoicePhrase) obj;
			
			String cmpValue = cmpVoicePhrase.getValue();
			
			if(cmpValue == null && this.value == null) {
				result = true;
			}else if(cmpValue != null){
				result = cmpValue.equalsIgnoreCase(this.value);
			}else if(this.value != null) {
				result = this.value.equalsIgnoreCase(cmpValue);
			}


			// Languages are compared only once the values already match, using the simplified
			// forms of both sides.
			if(result) {
				String cmpLanguage = cmpVoicePhrase.getLanguage();
				cmpLanguage = simplifiedString(cmpLanguage);
				String normalizedThisLanguage = simplifiedString(this.language);
				if(cmpLanguage == null && normalizedThisLanguage == null) {
					result &= true;
				}else if(cmpLanguage != null){
					result &= cmpLanguage.equalsIgnoreCase(normalizedThisLanguage);
				}else if(normalizedThisLanguage != null) {
					result &= normalizedThisLanguage.equalsIgnoreCase(cmpLanguage);
				}
			}
		}
		
		return result;
	}

	
	/**
	 * Maps a literal space, a single-encoded %20 and a double-encoded %2520 each to an underscore,
	 * so "en US", "en%20US" and "en%2520US" all become "en_US"; null stays null.
	 */
	private String simplifiedString(String phrase){
		return phrase != null ? phrase.replace(" ", "_").replace(HTMLSpaceDoubleEncode, "_").replace(HTMLSpaceEncode, "_") : null;
	}
	@Override
	public int hashCode() {
		// normalized the same way equals compares: case-insensitive, simplified language
		String normalizedLanguage = simplifiedString(this.language);
		return (this.value+normalizedLanguage).toLowerCase(Locale.ROOT).hashCode();
	}

}
