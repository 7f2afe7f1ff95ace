/*
 * Each constant stores the VoiceLanguages string it was declared with. getVoiceLanguageSetType
 * maps such a string back to its set and falls back to ENGLISH. getEnumByName maps a constant name
 * instead and falls back to null.
 */
package com.mitebex.apex.model.resource;

import com.mitebex.apex.component.device.engine.phone.VoiceLanguages;

/**
 * Resource sets: one set of recordings for each voice language (named as in
 * {@link VoiceLanguages}), and the set of recorded names, which has no voice language. Stored by
 * name.
 */
public enum ResourceSetType {
    ENGLISH(VoiceLanguages.ENGLISH),
    ENGLISH_GB(VoiceLanguages.ENGLISH_GB),
    FRENCH(VoiceLanguages.FRENCH),
    GERMAN(VoiceLanguages.GERMAN),
    ITALIAN(VoiceLanguages.ITALIAN),
    SPANISH(VoiceLanguages.SPANISH),
    CANTONESE(VoiceLanguages.CANTONESE),
    JAPANESE(VoiceLanguages.JAPANESE),
    KOREAN(VoiceLanguages.KOREAN),
    MANDARIN(VoiceLanguages.MANDARIN),
    RUSSIAN(VoiceLanguages.RUSSIAN),
    BRAZILIAN_PORTUGUESE(VoiceLanguages.BRAZILIAN_PORTUGUESE),
    NAMES(null);

    /**
     * Null only for NAMES, which is how the language lookup skips that set.
     */
    private final String voiceLanguage;

    private ResourceSetType(String voiceLanguage) {
        this.voiceLanguage = voiceLanguage;
    }

    public String getName() {
        return name();
    }

    /**
     * The voice language of the set, or null for NAMES.
     */
    public String getVoiceLanguage() {
        return voiceLanguage;
    }

    /**
     * The set of the given voice language (compared ignoring case). Null, blank or an unknown
     * language gives ENGLISH.
     */
    public static ResourceSetType getVoiceLanguageSetType(String voiceLanguage) {
        if (voiceLanguage != null) {
            for (ResourceSetType type : values()) {
                // The argument is trimmed and compared without case; the first declared constant
                // that matches is returned, so declaration order decides between any constants
                // holding the same language string.
                if (type.voiceLanguage != null && type.voiceLanguage.equalsIgnoreCase(voiceLanguage.trim())) {
                    return type;
                }
            }
        }
        // Reached for null input, for a blank string and for any unmatched language, so this
        // method never returns null or NAMES.
        return ENGLISH;
    }

    /**
     * Case-insensitive lookup by constant name; null or an unknown name gives null.
     */
    public static ResourceSetType getEnumByName(String name) {
        if (name != null) {
            for (ResourceSetType type : values()) {
                // Here "names" or " Names " gives NAMES, which the language lookup can never
                // return.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return null;
    }
}
