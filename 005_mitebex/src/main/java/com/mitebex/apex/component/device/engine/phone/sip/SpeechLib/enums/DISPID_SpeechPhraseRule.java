/*
 * Eight int constants, 1 to 8, named as dispatch IDs for a phrase rule's name, id, first element,
 * element count, parent, children, and plain and engine confidence.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseRule {
	int DISPID_SPRuleName = 1;
	int DISPID_SPRuleId = 2;
	int DISPID_SPRuleFirstElement = 3;
	int DISPID_SPRuleNumberOfElements = 4;
	int DISPID_SPRuleParent = 5;
	int DISPID_SPRuleChildren = 6;
	int DISPID_SPRuleConfidence = 7;
	int DISPID_SPRuleEngineConfidence = 8;
}
