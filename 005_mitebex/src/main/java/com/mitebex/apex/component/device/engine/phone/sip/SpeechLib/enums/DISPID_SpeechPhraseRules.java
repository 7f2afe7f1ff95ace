/*
 * Count 1, item 0 and enumerator -4 dispatch IDs for a phrase rule collection; 0 and -4 are COM's
 * default-member and new-enumerator IDs.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseRules {
	int DISPID_SPRulesCount = 1;
	int DISPID_SPRulesItem = 0;
	int DISPID_SPRules_NewEnum = -4;
}
