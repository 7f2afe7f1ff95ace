/*
 * Pronounceability codes 0 to 2, for unknown unpronounceable, unknown pronounceable and known
 * pronounceable words.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechWordPronounceable {
	public static final int SWPUnknownWordUnpronounceable              = 0;
	public static final int SWPUnknownWordPronounceable                = 1;
	public static final int SWPKnownWordPronounceable                  = 2;
}
