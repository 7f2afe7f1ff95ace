/*
 * Maps locale code strings to spoken voice-language names and back. It uses two static maps that
 * are filled once when the class loads and only read afterwards. Lookups in either direction
 * return null for anything not listed.
 */
package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.TelviRoObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VoiceLanguages extends TelviRoObject {
	
	/* Voice language names, mapped to locale codes below. */
	public static final String ENGLISH = "English";
	
	/**
	 * Paired with Locale.UK, whose code is "en_GB", while plain ENGLISH pairs with "en".
	 */
	public static final String ENGLISH_GB = "English UK";
	
	public static final String FRENCH = "French";
	
	public static final String GERMAN = "German";
	
	public static final String ITALIAN = "Italian";
	
	public static final String SPANISH = "Spanish";
	
	public static final String CANTONESE = "Cantonese";
	
	public static final String JAPANESE = "Japanese";
	
	public static final String KOREAN = "Korean";
	
	public static final String MANDARIN = "Mandarin";
	
	public static final String RUSSIAN = "Russian";
	
	public static final String BRAZILIAN_PORTUGUESE = "Brazilian Portuguese";
	
	private static final Map<String, String> CODE_TO_VOICE_LANGUAGE = new HashMap<String, String>();
	/**
	 * Built by inverting the forward map; every name is distinct, so each name maps back to
	 * exactly one code.
	 */
	private static final Map<String, String> VOICE_LANGUAGE_TO_CODE = new HashMap<String, String>();
	
	static {
		CODE_TO_VOICE_LANGUAGE.put(Locale.ENGLISH.toString(), VoiceLanguages.ENGLISH );
		CODE_TO_VOICE_LANGUAGE.put(Locale.UK.toString(), VoiceLanguages.ENGLISH_GB );
		CODE_TO_VOICE_LANGUAGE.put(Locale.FRENCH.toString(), VoiceLanguages.FRENCH );
		CODE_TO_VOICE_LANGUAGE.put(Locale.GERMAN.toString(), VoiceLanguages.GERMAN );
		CODE_TO_VOICE_LANGUAGE.put(Locale.ITALIAN.toString(), VoiceLanguages.ITALIAN );
		// Locale.toString joins language and country with an underscore, so this key is "es", and
		// the Hong Kong and Brazilian entries below are "zh_HK" and "pt_BR".
		CODE_TO_VOICE_LANGUAGE.put(new Locale("es","","").toString(), VoiceLanguages.SPANISH );
		CODE_TO_VOICE_LANGUAGE.put(new Locale("zh","HK","").toString(), VoiceLanguages.CANTONESE );
		CODE_TO_VOICE_LANGUAGE.put(Locale.JAPANESE.toString(), VoiceLanguages.JAPANESE );
		CODE_TO_VOICE_LANGUAGE.put(Locale.KOREAN.toString(), VoiceLanguages.KOREAN );
		CODE_TO_VOICE_LANGUAGE.put(Locale.SIMPLIFIED_CHINESE.toString(), VoiceLanguages.MANDARIN );
		CODE_TO_VOICE_LANGUAGE.put(new Locale("ru","","").toString(), VoiceLanguages.RUSSIAN );
		CODE_TO_VOICE_LANGUAGE.put(new Locale("pt","BR","").toString(), VoiceLanguages.BRAZILIAN_PORTUGUESE );

		for (Map.Entry<String, String> e : CODE_TO_VOICE_LANGUAGE.entrySet()) {
			VOICE_LANGUAGE_TO_CODE.put(e.getValue(), e.getKey());
		}

	}
	
	/**
	 * Keys are case-sensitive and must use the underscore form, so "pt-BR" or "EN" find nothing.
	 */
	public static String getVoiceLanguageFromCode(final String code) {
		return CODE_TO_VOICE_LANGUAGE.get(code);
	}
	
	/**
	 * Names must match exactly, for example "English UK" but not "english uk".
	 */
	public static String getCodeFromVoiceLanguage(final String voiceLanguage) {
		return VOICE_LANGUAGE_TO_CODE.get(voiceLanguage);
	}
}
