/*
 * Count 1, item 0 and enumerator -4 dispatch IDs for a phrase alternate collection; 0 and -4 are
 * COM's default-member and new-enumerator IDs.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseAlternates {
	int DISPID_SPAsCount = 1;
	int DISPID_SPAsItem = 0;
	int DISPID_SPAs_NewEnum = -4;
}
