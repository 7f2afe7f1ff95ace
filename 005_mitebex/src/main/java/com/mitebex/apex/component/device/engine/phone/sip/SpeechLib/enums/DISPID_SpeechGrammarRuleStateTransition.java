/*
 * Eight int constants, 1 to 8, named as dispatch IDs for a grammar rule state transition's type,
 * text, rule, weight, property name, id and value, and next state.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechGrammarRuleStateTransition {
	int DISPID_SGRSTType = 1;
	int DISPID_SGRSTText = 2;
	int DISPID_SGRSTRule = 3;
	int DISPID_SGRSTWeight = 4;
	int DISPID_SGRSTPropertyName = 5;
	int DISPID_SGRSTPropertyId = 6;
	int DISPID_SGRSTPropertyValue = 7;
	int DISPID_SGRSTNextState = 8;
}
