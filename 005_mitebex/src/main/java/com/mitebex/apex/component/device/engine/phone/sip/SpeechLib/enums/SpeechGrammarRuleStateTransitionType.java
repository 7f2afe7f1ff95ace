/*
 * Transition kinds for grammar rule states as ints 0 to 5. Dictation, wildcard and text buffer are
 * 3, 4 and 5 here but 2, 1 and 3 in SpeechSpecialTransitionType, so the two sets are not
 * interchangeable.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechGrammarRuleStateTransitionType {
	public static final int SGRSTTEpsilon      = 0;
	public static final int SGRSTTWord         = 1;
	public static final int SGRSTTRule         = 2;
	public static final int SGRSTTDictation    = 3;
	public static final int SGRSTTWildcard     = 4;
	public static final int SGRSTTTextBuffer   = 5;
}
