/*
 * Bit flags naming parts of a recognition result to discard, one bit each from 0x01 to 0x80, so
 * several can be combined with |.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechDiscardType {
	public static final int SDTProperty                               = 0x00000001;
	public static final int SDTReplacement                            = 0x00000002;
	public static final int SDTRule                                   = 0x00000004;
	public static final int SDTDisplayText                            = 0x00000008;
	public static final int SDTLexicalForm                            = 0x00000010;
	public static final int SDTPronunciation                          = 0x00000020;
	public static final int SDTAudio                                  = 0x00000040;
	public static final int SDTAlternates                             = 0x00000080;
	/**
	 * Equals the | of all eight flags above, 0x01 + 0x02 + ... + 0x80 = 0xFF, so a flag added at
	 * 0x100 would not be included in it.
	 */
	public static final int SDTAll                                    = 0x000000FF;
}
