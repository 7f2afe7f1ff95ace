/*
 * Count 1, item 0 and enumerator -4 dispatch IDs for a phrase replacement collection; 0 and -4 are
 * COM's default-member and new-enumerator IDs.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.enums;

public interface DISPID_SpeechPhraseReplacements {
	int DISPID_SPRsCount = 1;
	int DISPID_SPRsItem = 0;
	int DISPID_SPRs_NewEnum = -4;
}
