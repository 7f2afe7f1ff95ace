/*
 * Part-of-speech codes: -1 means not overridden, 0 means unknown, and the categories step by
 * 0x1000. They are not single bits: SPSModifier (0x3000) equals SPSNoun | SPSVerb, so a test with
 * & SPSNoun also matches it, and codes must be compared with ==.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechPartOfSpeech {
	public static final int SPSNotOverriden                           = (-1);
	public static final int SPSUnknown                                = 0;
	public static final int SPSNoun                                   = 0x00001000;
	public static final int SPSVerb                                   = 0x00002000;
	public static final int SPSModifier                               = 0x00003000;
	public static final int SPSFunction                               = 0x00004000;
	public static final int SPSInterjection                           = 0x00005000;
}
