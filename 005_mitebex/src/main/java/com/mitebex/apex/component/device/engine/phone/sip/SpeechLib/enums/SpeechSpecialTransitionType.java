/*
 * Special transition codes 1 to 3, numbered differently from the same kinds in
 * SpeechGrammarRuleStateTransitionType.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface SpeechSpecialTransitionType {
	public static final int SSTTWildcard                      = 1;
	public static final int SSTTDictation                     = 2;
	public static final int SSTTTextBuffer                    = 3;
}
