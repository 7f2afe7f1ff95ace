/*
 * Count, item and enumerator dispatch IDs for a collection of grammar rule state transitions; 0
 * and -4 are the standard COM default-member and new-enumerator IDs.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechGrammarRuleStateTransitions {
	int DISPID_SGRSTsCount = 1;
	int DISPID_SGRSTsItem = 0;
	int DISPID_SGRSTs_NewEnum = -4;
}
