/*
 * Lexicon types as bits 1 and 2, so user and app together are 1 | 2 = 3.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechLexiconType {
	public static final int SLTUser                                   = 0x00000001;
	public static final int SLTApp                                    = 0x00000002;
}
