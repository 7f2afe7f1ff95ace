/*
 * Five int constants, 1 to 5, named as dispatch IDs for a grammar rule state's rule and
 * transitions, and for adding word, rule or special transitions.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechGrammarRuleState {
	int DISPID_SGRSRule = 1;
	int DISPID_SGRSTransitions = 2;
	int DISPID_SGRSAddWordTransition = 3;
	int DISPID_SGRSAddRuleTransition = 4;
	int DISPID_SGRSAddSpecialTransition = 5;
}
