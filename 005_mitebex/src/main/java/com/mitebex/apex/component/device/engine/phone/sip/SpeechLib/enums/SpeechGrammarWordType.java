/*
 * Word type codes 0 to 2 for the display, lexical and pronunciation forms.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechGrammarWordType {
	public static final int SGDisplay                                 = 0;
	public static final int SGLexical                                 = 1;
	public static final int SGPronounciation                          = 2;
}
