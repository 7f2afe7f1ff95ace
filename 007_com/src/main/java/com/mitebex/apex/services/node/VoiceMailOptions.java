/*
 * Enumerates the voice mail behaviours and converts each to and from its property text, which is
 * simply the constant's name.
 */
package com.mitebex.apex.services.node;

/**
 * What a voice call does when it reaches a voice mail box.
 */
public enum VoiceMailOptions {

    /** Leave the message content and the callback details. */
    CONTENT_AND_CALLBACK,
    /** Leave the message content only. */
    CONTENT,
    /** Leave the callback details only. */
    CALLBACK,
    /** Hang up without leaving a message. */
    HANG_UP;

    /**
     * @return the value that stands for the option in the event and panel properties
     */
    public static String getEventValue(VoiceMailOptions option) {
        return option.name();
    }

    /**
     * @return the option a property value stands for, ignoring case, or null when it stands for
     *         none
     */
    public static VoiceMailOptions getValue(String eventValue) {
        // A null value or a text matching no constant gives null, so callers must handle a missing
        // option; e.g. "content" gives CONTENT and "VOICEMAIL" gives null.
        if (eventValue != null) {
            for (VoiceMailOptions option : values()) {
                if (getEventValue(option).equalsIgnoreCase(eventValue)) {
                    return option;
                }
            }
        }
        return null;
    }
}
